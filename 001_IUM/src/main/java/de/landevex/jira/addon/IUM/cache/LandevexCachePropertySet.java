/*
 * Keeps configuration strings in Jira property sets, with one caching property set per field. Each
 * set is built on the field's first write under a fixed numeric entity id and is tracked in an
 * in-memory map. Reads only see fields written through this instance since it was created. A field
 * missing from the map reads as "" without consulting storage. clean deletes every tracked
 * property set and empties the map.
 */
package de.landevex.jira.addon.IUM.cache;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps one caching property set per configuration field.
 *
 */

@Component
public class LandevexCachePropertySet {
    
    private static final Logger LOG = LoggerFactory.getLogger(LandevexCachePropertySet.class);
    private static final String PLUGIN_STORAGE_KEY = "de.landevex.jira.addons.usermanager";
    private static final String PLUGIN = "IUM4J";
    /**
     * Used as the entity id for every property set built in setValue.
     */
    private static final Long PLUGIN_ID = 1001L;

    private Map<String,PropertySet> cacheMap;
    private JiraPropertySetFactory jiraPropertySetFactory;

    @Inject
    public LandevexCachePropertySet(@ComponentImport JiraPropertySetFactory jiraPropertySetFactory) {
    	this.jiraPropertySetFactory = jiraPropertySetFactory;
    	this.cacheMap  = new HashMap<String,PropertySet>();
    }

    
    public boolean hasKey(String field) {
    	boolean containsKey=this.cacheMap.containsKey(field);
    	if(LOG.isTraceEnabled()) {
    		LOG.trace("LandevexCachePropertySet.hasKey "+field+" "+containsKey);
    	}
    	return containsKey;
    }
    
    public String getValue(String field) {
    	
    	if(this.cacheMap.containsKey(field)) {
    	  
    	  // Each property set holds a single property named after the field itself, and its value
    	  // is cast to String.
    	  String value = (String) this.cacheMap.get(field).getAsActualType(field);
    	  
   	      if(LOG.isTraceEnabled()) {
   	        LOG.trace("LandevexCachePropertySet.getValue from cache "+field+"   "+(value==null?"NULL":value.toString()));
   	      }
    	  
    	  return value;
    	} else {
    	   if(LOG.isDebugEnabled()) {
    		  LOG.debug("LandevexCachePropertySet.getValue not found in cache"+field);
    	   }
    	   // An untracked field yields "", not null, even if a value for it exists in storage.
    	   return "";
    	}
    }

    public void setValue(String field, String value) {
    
      
      if(this.cacheMap.containsKey(field)) {
    	
        
        String olderValue = (String) this.cacheMap.get(field).getAsActualType(field);
        
        // This is the same change test as the plugin-settings cache: equal non-null values are
        // skipped, and a change to or from null is written.
        if ((value != null || olderValue != null) && (value == null || !value.equals(olderValue))) {
            
            // values longer than 255 characters are stored as text
            if (value != null && value.length() > 255) {
            	this.cacheMap.get(field).setText(field, value);
		
            } else {
            	this.cacheMap.get(field).setString(field, value);
            }
        	if(LOG.isDebugEnabled()) {
            	LOG.debug("LandevexCachePropertySet.setValue " +" field={} value={}",field,  value);
        	}
        }    	  
      } else {
        
        // On the first write for a field, the set is built and written without comparing against
        // any stored value, and only then added to the map.
        PropertySet propertySet = this.jiraPropertySetFactory.buildCachingPropertySet(field,PLUGIN_ID);
        if(value!=null && value.length()>255) {
           propertySet.setText(field, value);
		
        } else {
          propertySet.setString(field, value);
        }
        
        this.cacheMap.put(field, propertySet);
  
      }
    }

    
 
    public void clean(){
    	
    	for(String key:this.cacheMap.keySet()) {
    		PropertySet propertySet = this.cacheMap.get(key);
    		// remove() deletes the set's stored properties, not just the map entry.
    		propertySet.remove();
    	}
    	
    	// The map is cleared after the loop, because removing entries while iterating over keySet
    	// would throw ConcurrentModificationException.
    	this.cacheMap.clear();
    }
    
 
    public  Set<String> getKeys(){
    	// Returns the map's live key view, so later writes show up in it and removing a key
    	// through it drops that field's entry.
    	return this.cacheMap.keySet();
    }
    
}
