/*
 * Reads and writes string configuration values kept in Jira's global plugin settings, with an
 * Atlassian cache in front. Reads go through getValue, which on a miss loads from the settings
 * through the loader set up in the constructor. Writes through setValue update the settings and
 * the cache together, so the two stay in step only as long as all writes go through this class.
 */
package de.landevex.jira.addon.IUM.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 
 * Caches configuration values that are persisted in the global plugin settings.
 *
 */

@Component
public class LandevexCacheComponent {

  private static final Logger LOG = LoggerFactory.getLogger(LandevexCacheComponent.class);
  /**
   * A field "x" is stored under the settings key "de.landevex.jira.addons.usermanager.x".
   */
  private static final String PLUGIN_STORAGE_KEY = "de.landevex.jira.addons.usermanager";

  private CacheManager cacheManager;
  private CacheFactory cacheFactory;

  private Cache<String, String> cache;

  private PluginSettingsFactory pluginSettingsFactory;
  private PluginSettings pluginSettings;

  @Inject
  public LandevexCacheComponent(@ComponentImport CacheFactory cacheFactory, @ComponentImport PluginSettingsFactory pluginSettingsFactory) {
    this.cacheFactory = cacheFactory;
    this.pluginSettingsFactory = pluginSettingsFactory;
    // The global settings object is created once here and shared by the cache loader and setValue.
    this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    // Misses load from global plugin settings under "de.landevex.jira.addons.usermanager.<field>".
    // An absent value or the literal string "null" loads as "", so an unset field reads as ""
    // rather than null.
    this.cache = this.cacheFactory.getCache(LandevexCacheComponent.class.getName() + ".configurations", field -> {

      Object value = pluginSettings.get(PLUGIN_STORAGE_KEY + "." + field);
      if (value != null && !"null".equals(value)) {
        String res = String.valueOf(value);
        if (LOG.isDebugEnabled()) {
          LOG.debug("cacheFactory.getCache field={} value={}", field, res);
        }
        return res;
      } else {
        return "";
      }
    });
  }

  public Cache<String, String> getCache() {
    return this.cache;
  }

  public String getValue(String field) {
    
    // On a miss the loader runs, so an unset field comes back as "" rather than triggering a
    // separate settings read here.
    String value = cache.get(field);
    if (LOG.isDebugEnabled()) {
      LOG.debug("LandevexCacheComponent.getValue is value " + (value==null?"NULL":value.toString()));
    }
    
    return value;
  }

  public void setValue(String field, String value) {
    // Reading the old value may itself load the field from settings into the cache.
    String olderValue = getValue(field);
    
    // Writes only when the value changed. With old "a" and new "a", it skips. With old "" and new
    // "x", it writes. With new null and old "", both halves are true, so it writes.
    if ((value != null || olderValue != null) && (value == null || !value.equals(olderValue))) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("DAO.getValue field={} value={}", field, value);
      }
      // Settings are written before the cache, so the cache is not updated if the settings write
      // throws.
      pluginSettings.put(PLUGIN_STORAGE_KEY + "." + field, value);
      cache.put(field, value);
    }
  }
}
