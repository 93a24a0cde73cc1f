/*
 * Keeps the add-on's configuration as strings in the global plugin settings, each under the key
 * prefix, a dot and a field name, with an optional in-memory property-set cache in front of it.
 * Reads go through getValue, which tries the cache, falls back to the settings and fills the cache
 * from them; writes go through setValue, which writes the settings first and then the cache. The
 * settings object, its factory and the cache are static and shared by every caller, so the static
 * accessors work without an instance, but the cache is only used after the injected constructor
 * has run. Read helpers return "" rather than null for unset fields, some seed defaults on first
 * read, and the map methods gather groups of fields for configuration screens.
 */
package de.landevex.jira.addon.IUM.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.landevex.jira.addon.IUM.cache.LandevexCachePropertySet;
import de.landevex.jira.addon.IUM.utils.Constants;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an injectable component named "DAO" and exported as a service; the instance mainly
 * matters because its constructor installs the shared cache used by the static methods.
 */
@ExportAsService({DAO.class})
@Named("DAO")
public class DAO {
	
	private static final Logger LOG = LoggerFactory.getLogger( DAO.class );

	// The string values, not the constant names, become part of the stored key, so changing a
	// value makes the data stored under the old value unreachable.
	public final static String REST_ROUTE 					= "urlRest";
	public final static String REST_INIT 					= "initRest";	
	public final static String RESERVED_LICENSE 			= "reservedLicense";
	public final static String INACTIVITY_DURATION 			= "inactivityDuration";
	public final static String REMOVAL_INACTIVITY_DURATION 	= "removalInactivityDuration"; 
	public final static String REPEAT_INTERVAL 				= "interval";
	public final static String STARTING_AT 					= "startingAt";
	public final static String STARTING_FROM 				= "startingFrom";
	public final static String REMOVAL_CRON_EXPRESSION 		= "removalCronExpression";
	public final static String SIDE_LICENSE_NO 				= "SIDE_LICENSE_NO";
	public final static String SIDE_LICENSE_END 			= "SIDE_LICENSE_END";
	public final static String SIDE_LICENSE_BODY 			= "SIDE_LICENSE_BODY";
	public final static String WORKING_JOB 					= "workingJob";
	public final static String WORKING_SYNC_JOB 			= "workingSyncJob";
	public final static String CHANGE_SIDE_LICENSE 			= "changeSideLicense";
	public final static String AUTO_CONNECT 				= "autoConnect";
	// IUMGroup and IUM_GROUP hold the same text, so both address one stored entry; the same holds
	// for IUMGroupDIS and IUM_GROUP_DIS.
	public final static String IUMGroup 					= "IUMGroup";
	public final static String IUMGroupDIS 					= "IUMGroupDIS";
	public final static String REST_API_NO 					= "REST_API_NO";
	public final static String REST_API_BODY 				= "REST_API_BODY";
	public final static String REST_API_END 				= "REST_API_END";
	public final static String WATCHER_REPEAT_INTERVAL 		= "watcherRepeatInterval";
	public final static String WATCHER_INACTIVITY_DURATION 	= "watcherInactivityDuration";
	public final static String WATCHER_GROUP_LEVEL 			= "watcherGroupLevel";
	public final static String WATCHER_JIRA_REMOVAL_COUNT 	= "watcherJiraRemovalCount";
	public final static String WATCHER_JSM_REMOVAL_COUNT 	= "watcherJSMRemovalCount";
	public final static String WATCHER_MIN_REMOVAL_COUNT 	= "watcherMinRemovalCount";
	public final static String WATCHER_JOB 					= "watcherJob";

	// automatic user sync between software and service desk groups
	public final static String SYNC_REPEAT_INTERVAL 				= "syncRepeatInterval";
	public final static String SYNC_STARTING_AT 					= "syncStartingAt";
	public final static String SYNC_STARTING_FROM 					= "syncStartingFrom";
	public final static String SYNC_CRON_EXPRESSION 				= "syncCronExpression";
	public final static String SYNC_SOFTWARE_SRC_GROUP 				= "syncSoftwareSrcGroup";
	public final static String SYNC_SOFTWARE_TARGET_GROUP 			= "syncSoftwareTargetGroup";
	public final static String SYNC_SERVICE_DESK_SRC_GROUP 			= "syncSDeskSrcGroup";
	public final static String SYNC_SERVICE_DESK_TARGET_GROUP 		= "syncSDeskTargetGroup";
			
	public final static String DAILY_STARTING_FROM 					= "dailyStartingFrom";
	public final static String DAILY_REPEAT_INTERVAL 				= "dailyRepeatInterval";
	public final static String DAILY_CRON_EXPRESSION 				= "dailyCronExpression";
	public final static String WORKING_DAILY_JOB 					= "workingDailyJob";
	// LOGGER is a storage field holding "true" or "false", while LOGGER_KEY is not used as a field
	// here and matches this add-on's package name.
	public final static String LOGGER 								= "logger";
	public final static String LOGGER_KEY 							= "de.landevex.jira.addon.IUM";
	public final static String AUDIT 								= "audit";		
	
	// Every field is stored as this prefix, a dot and the field name. For example, DURATION is
	// stored as "de.landevex.jira.addons.usermanager.duration". Changing the prefix or a field value
	// makes existing stored settings unreachable.
	private final static String PLUGIN_STORAGE_KEY 					= "de.landevex.jira.addons.usermanager"; 
		
	// Month and year are stored as text and parsed to int by the audit getters, which fall back to
	// -1.
	public final static String MONTH 								= "month";
	public final static String YEAR 								= "year";
	public final static String QUEUE_SIZE 							= "queueSize";
	public final static String INTERNAL_QUEUE_SIZE 					= "internalQueueSize";
		
	public final static String SYNC_LICENSE_INTERVAL 				= "syncLicenseInterval";
	public final static String ACTIVE_READER 						= "activeReader";
	public final static String REST_AUTHORIZE_USERS 				= "restAuthorizeUsers";
		
	public final static String AUDIT_STATUS 						= "auditStatus";
	public final static String SIDE_LICENSE 						= "sideLicense";

	public final static String IUM_GROUP 							= "IUMGroup";
	public final static String IUM_GROUP_DIS 						= "IUMGroupDIS";
	
	public final static String DURATION 							= "duration";
	public final static String SAML_IDP 							= "samlIdp";
	public final static String SAML_MAPPING 						= "samlMapping";
	public final static String SAML_REGEX 							= "samlRegex";
	public final static String SAML_CERTIFICATE 					= "samlCertificate";
	public final static String SAML_VALIDATE_SIGNATURE 				= "samlValidateSignature";
	public final static String SAML_IDP_CONFIG 						= "idpConfig";
	public final static String FROM_GROUP 							= "fromGroup";
	public final static String TO_GROUP 							= "toGroup";
	public final static String FILTER_GROUP 						= "filtergroup";
	public final static String NO_OF 								= "noof";
	public final static String URL_LOGO 							= "urlLogo";
	public final static String HEIGHT_LOGO 							= "heightLogo";
	public final static String QUEUE_MESSAGE 						= "queueMessage";
	public final static String TEMP_DISCONNECT						= "tempDisconnect";	
	// Like every other field, these Kerberos values are stored as the plain strings handed to the
	// setters.
	public final static String KBR_COMPUTER_ACCOUNT					= "kbrComputerAccount";
	public final static String KBR_COMPUTER_PASSWORD 				= "kbrComputerPassword";
	public final static String KBR_REALM 							= "kbrRealm";
	public final static String KBR_KDC 								= "kbrKDC";

    // Looked up through ComponentAccessor when the class is loaded, not injected, so static calls
    // can create settings before any instance exists.
    private static PluginSettingsFactory pluginSettingsFactory 		= ComponentAccessor.getOSGiComponentInstanceOfType(PluginSettingsFactory.class);    
    // Shared by all callers; it is set lazily by getPluginSettings, replaced by the constructor
    // and replaced again by loadSettings.
    private static PluginSettings pluginSettings;
    
    // Stays null until the constructor runs; while it is null, getValue reads straight from the
    // settings on every call.
    private static LandevexCachePropertySet landevexCachePropertySet = null; 

    // Each construction creates new global settings and overwrites both statics, so the most
    // recently built instance decides which settings object and cache all static calls use.
    @Inject
	public DAO(LandevexCachePropertySet landevexCachePropertySet) {
		pluginSettings = pluginSettingsFactory.createGlobalSettings();
    	DAO.landevexCachePropertySet = landevexCachePropertySet;  
	}
    
    // Creates global settings only when neither the constructor nor loadSettings has set one yet.
    public static PluginSettings getPluginSettings() {
    	if(pluginSettings == null) pluginSettings = pluginSettingsFactory.createGlobalSettings();
    	return pluginSettings;
    }
    
    // Lets every read path hand callers "" in place of null.
    private static String emptyValueFromNull(String value) {
    	if (value == null) {
    		return "";
    	}
    	return value;
    }
    
    // Locks on the settings object itself, so puts made through this method on the same object run
    // one at a time; a null settings object gives null and writes nothing, otherwise the result of
    // put is returned.
    public static Object syncSettingsPut(PluginSettings s, String key, String value) {
    	Object obj = null;
    	if (s==null) {
    		return obj;
    	}
    	synchronized (s) {
    		obj = s.put(key, value);
		}
    	return obj;
    }
    
	// Has two paths depending on the cache. With a cache, a hit is returned at once; a miss reads
	// the stored key and, if found, caches it. For example, with "30" stored for "duration", the
	// first call reads "de.landevex.jira.addons.usermanager.duration", caches "30" and returns it,
	// and later calls are served from the cache. Without a cache, the store is read every time.
	// The result is never null.
	public static String getValue(String field) {
		PluginSettings pluginSettings = getPluginSettings();

        if(landevexCachePropertySet == null) {
            if(LOG.isDebugEnabled()) {
            	LOG.debug("DAO.landevexCachePropertySet is NULL");
            }
            Object value = pluginSettings.get( PLUGIN_STORAGE_KEY + "." + field);
            // An entry holding exactly the text "null" counts as unset, just like a missing entry;
            // non-string entries are turned into text with String.valueOf.
            if (value != null && !"null".equals(value)) {
				String res = String.valueOf(value);
	            if(LOG.isDebugEnabled()) {
	                LOG.debug("from pluginSettings landevexCachePropertySet=NULL field={} value={}", new Object [] {field, res});
	            }    
	            return emptyValueFromNull(res);
            } else {
	            if(LOG.isDebugEnabled()) {
	            	LOG.debug("pluginSettings find field={} value=NULL ==> \"\"", new Object [] {field});
	            }  
	            // Writes "" for the missing key so it exists afterwards; a later read then finds
	            // "" and returns it without writing again.
	            syncSettingsPut(pluginSettings, PLUGIN_STORAGE_KEY + "." + field, "");
	            return "";
            }
        } else { 
            // hasKey decides the hit, so a field cached as "" or null is still answered from the
            // cache without touching the settings.
            if (landevexCachePropertySet.hasKey(field)) {
            	String ourVal = landevexCachePropertySet.getValue(field);
            	if(LOG.isTraceEnabled()) {
                    LOG.trace("DAO.landevexCachePropertySet field={} value={}", new Object [] {field, ourVal});
                }
                return emptyValueFromNull(ourVal);
            }

            Object value = pluginSettings.get( PLUGIN_STORAGE_KEY + "." + field);
            if (value != null && !"null".equals(value)) {
				String res = String.valueOf(value);
	            if(LOG.isTraceEnabled()) {
	                LOG.trace("from pluginSettings field={} value={}", new Object [] {field, res});
	            }   
	            // Caching the stored value means later reads of this field skip the settings until
	            // the cache is changed or cleaned.
	            landevexCachePropertySet.setValue(field, res);
	            return emptyValueFromNull(res);
            } else {
	            // Unlike the uncached path, an unset field is neither written back nor cached, so
	            // each later call reads the settings again.
	            return "";
            }
        }
	}
	
	// The settings are written before the cache, and the cache only if one is installed; a null
	// value, as cleanPluginSettings passes, goes unchanged to both.
	public static void setValue(String field, String value) {
		PluginSettings pluginSettings = getPluginSettings();
		syncSettingsPut(pluginSettings, PLUGIN_STORAGE_KEY + "." + field, value);
		if(landevexCachePropertySet != null) landevexCachePropertySet.setValue(field, value);
	}
	
	// Works like the uncached path of getValue but always bypasses the cache, even when one is
	// installed, and never fills it.
	public static String getValueX(String field) {
		PluginSettings pluginSettings = getPluginSettings();
        Object value = pluginSettings.get( PLUGIN_STORAGE_KEY + "." + field);
        if (value != null && !"null".equals(value)) {
			String res = String.valueOf(value);
            if(LOG.isDebugEnabled()) {
                LOG.debug("from pluginSettings landevexCachePropertySet=NULL field={} value={}", new Object [] {field, res});
            }    
            return emptyValueFromNull(res);
        } else {
            if(LOG.isDebugEnabled()) {
            	LOG.debug("pluginSettings find field={} value=NULL ==> \"\"", new Object [] {field});
            }  
            syncSettingsPut(pluginSettings, PLUGIN_STORAGE_KEY + "." + field, "");
            return "";
        }
	}
	
	// Writes only the settings; if the cache already holds this field, getValue keeps returning
	// the cached value until setValue or a cache clean replaces it.
	public static void setValueX(String field, String value) {
		PluginSettings pluginSettings = getPluginSettings();
		syncSettingsPut(pluginSettings, PLUGIN_STORAGE_KEY + "." + field, value);
	}
    
    public static void updateIUMGroup(String value) {
    	setValue(IUMGroup, value);
    }
    
    public static String getIUMGroups() {
        return getValue(IUMGroup);
    }
    
    public static void updateIUMGroupDisabled(String value) {
    	setValue(IUMGroupDIS, value);
    }
    
    public static String getIUMGroupsDisabled() {
        return getValue(IUMGroupDIS);
    }
    
    // Returns the first comma-separated entry of the disabled groups value. For "a,b" this gives
    // "a", and getIUMSDeskGroupsDisabled gives "b"; for "a" the second gives "". Entries are not
    // trimmed, so "a, b" yields " b".
    public static String getIUMSoftGroupsDisabled() {
        String groups = getIUMGroupsDisabled();
        if(StringUtils.isEmpty(groups)) {
        	return "";
        }
        String[] group =  groups.split(",");
        // The length check matters because String.split drops trailing empty strings:
        // ",".split(",") gives an empty array, so index 0 would fail.
        if(group.length > 0) {
        	return group[0];
        }
        return "";
    }
    
    public static String getIUMSDeskGroupsDisabled() {
        String groups = getIUMGroupsDisabled();
        if(StringUtils.isEmpty(groups)) {
        	return "";
        }
        String[] group =  groups.split(",");
        if(group.length > 1) {
        	return group[1];
        }
        return "";
    }
    
    // Same splitting as the disabled variants, applied to the enabled groups value.
    public static String getIUMSoftGroupsEnable() {
        String groups = getIUMGroups();
        if(StringUtils.isEmpty(groups)) {
        	return "";
        }
        String[] group =  groups.split(",");
        if(group.length > 0) {
        	return group[0];
        }
        return "";
    }
    
    public static String getIUMSDeskGroupsEnable() {
        String groups = getIUMGroups();
        if(StringUtils.isEmpty(groups)) {
        	return "";
        }
        String[] group =  groups.split(",");
        if(group.length > 1) {
        	return group[1];
        }
        return "";
    }
    
    public static void updateDuration(String value) {
    	setValue(DURATION, value);
    }  
    
    public static String getDuration() {
        return getValue(DURATION);
    }
    
    public static void updateQueueSize(String value) {
    	setValue(QUEUE_SIZE, value);
    }
    
    public static String getQueueSize() {
        return getValue(QUEUE_SIZE);
    }
    
    public static void updateInternalQueueSize(String value) {
    	setValue(INTERNAL_QUEUE_SIZE, value);
    }
    
    public static String getInternalQueueSize() {
        return getValue(INTERNAL_QUEUE_SIZE);
    }
    
    public static void updateUrlLogo(String value) {
    	setValue(URL_LOGO, value);
    }
    
    public static String getUrlLogo() {
    	return getValue(URL_LOGO);
    }
    
    public static void updateHeightLogo(String value) {
    	setValue(HEIGHT_LOGO, value);
    }
    
    public static String getHeightLogo() {
    	return getValue(HEIGHT_LOGO);
    }
    
    public static void updateQueueMessage(String value) {
    	setValue(QUEUE_MESSAGE, value);
    }
    
    public static String getQueueMessage() {
    	return getValue(QUEUE_MESSAGE);
    }

    public static void updateTempDisconnectMessage(String value) {
    	setValue(TEMP_DISCONNECT, value);
    }
    
    public static String getTempDisconnectMessage() {
    	return getValue(TEMP_DISCONNECT);
    }    
    
    public static void updateUrlRest(String value) {
    	setValue(REST_ROUTE, value);
    }
    
    public static String getUrlRest() {
    	return getValue(REST_ROUTE);
    }
    
    // regex is a Java regular expression, so a separator such as "." or "|" must be escaped by the
    // caller.
    public static String[] getUrlRestAsArray(String regex) {
    	String urlRest = getValue(REST_ROUTE);
    	// Returns an empty array here because "".split(regex) would return one empty element.
    	if(StringUtils.isEmpty(urlRest)) {
    		return new String[0];
    	}
    	return  urlRest.split(regex);
    }
    
    public static void updateSamlIdp(String value) {
    	setValue(SAML_IDP, value);
    }
    
    public static String getSamlIdp() {
    	return getValue(SAML_IDP);
    }
    
    public static void updateSamlMapping(String value) {
    	setValue(SAML_MAPPING, value);
    }
    
    public static String getSamlMapping() {
    	return getValue(SAML_MAPPING);
    }
    
    public static String getSamlCertificate() {
    	return getValue(SAML_CERTIFICATE);
    }
    
    // The result depends on how ParseUtil.safeParseBoolean treats the stored text, including ""
    // for an unset field.
    public static boolean getSamlValidateSignature() {
    	return ParseUtil.safeParseBoolean(getValue(SAML_VALIDATE_SIGNATURE));
    }
    
    public static void updateIdpConfig(String value) {
    	setValue(SAML_IDP_CONFIG, value);
    }
    
    public static String getIdpConfig() {
    	return getValue(SAML_IDP_CONFIG);
    }

    public static void updateSamlRegex(String value) {
    	setValue(SAML_REGEX, value);
    }
    
    public static String getSamlRegex() {
    	String samlRegex = getValue(SAML_REGEX);
    	return samlRegex == null ? "" : samlRegex;
    }
    
    // Since getValue returns "" for an unset field, the empty check is what triggers the default;
    // it is persisted via updateReservedLicense, so later reads find it in the settings and cache.
    public static String getReservedLicense() {
    	String reservedLicense = getValue(RESERVED_LICENSE);
    	if(reservedLicense == null || "".equals(reservedLicense)) {
    		reservedLicense = String.valueOf(Constants.RESERVED_LICENSE_DEFAULT);
    		updateReservedLicense(reservedLicense);
    	}
    	return reservedLicense;
    }
    
    public static void updateReservedLicense(String value) {
    	setValue(RESERVED_LICENSE, value);
    }
    
    public static void updateSideLicense(String value) {
    	setValue(SIDE_LICENSE, value );
    }
    
    public static String getSideLicense() {
    	String sideLicense = getValue(SIDE_LICENSE);
    	return sideLicense == null ? "" : sideLicense;
    }
    
    // An unset inactivity duration becomes "5" and is stored, so the first read also writes;
    // getValues relies on this too.
    public static String getInactivityDuration() {
    	String inactivityDuration = getValue(INACTIVITY_DURATION);
    	if(inactivityDuration == null || "".equals(inactivityDuration)) {
    		inactivityDuration = "5";
    		updateInactivityDuration(inactivityDuration);
    	}
    	return inactivityDuration;
    }
    
    public static void updateInactivityDuration(String value) {
    	setValue(INACTIVITY_DURATION, value );
    }
    
    public static String getRepeatInterval() {
        return getValue(REPEAT_INTERVAL);
    }
    
    public static void updateRepeatInterval(String repeatInterval) {
        setValue(REPEAT_INTERVAL, repeatInterval);
    }
    
    public static void updateStartingAt(String startingAt) {
        setValue(STARTING_AT, startingAt);
    }
    
    public static String getStartingAt() {
    	return getValue(STARTING_AT);
    }

    public static void updateStartingFrom(String startingFrom) {
        setValue(STARTING_FROM, startingFrom);
    }
    
    public static String getStartingFrom() {
    	return getValue(STARTING_FROM);
    }
    
    // Same seeding as getInactivityDuration: an empty value becomes "5" and is saved.
    public static String getRemovalInactivityDuration() {
    	String removalInactivityDuration = getValue(REMOVAL_INACTIVITY_DURATION);
    	if(removalInactivityDuration == null || "".equals(removalInactivityDuration)) {
    		removalInactivityDuration = "5";
    		updateRemovalInactivityDuration(removalInactivityDuration);
    	}
    	return removalInactivityDuration;
    }
    
    public static void updateRemovalInactivityDuration(String removalInactivityDuration) {
    	setValue(REMOVAL_INACTIVITY_DURATION, removalInactivityDuration);
    }
    
    public static void updateRemovalCronExpression(String removalCronExpression) {
    	setValue(REMOVAL_CRON_EXPRESSION, removalCronExpression);
    }
    
    public static String getRemovalCronExpression() {
    	return getValue(REMOVAL_CRON_EXPRESSION);
    }
    
    public static void updateWorkingJob(String value) {
    	setValue(WORKING_JOB, value);
    }
    
    public static String getWorkingJob() {
    	return getValue(WORKING_JOB);
    }
    
    public static void updateSyncSoftwareSrcGroups(String value) {
    	setValue(SYNC_SOFTWARE_SRC_GROUP, value);
    }
    
    public static String getSyncSoftwareSrcGroups() {
    	return getValue(SYNC_SOFTWARE_SRC_GROUP);
    }
    
    public static void updateSyncSoftwareTargetGroups(String value) {
    	setValue(SYNC_SOFTWARE_TARGET_GROUP, value);
    }
    
    public static String getSyncSoftwareTargetGroups() {
    	return getValue(SYNC_SOFTWARE_TARGET_GROUP);
    }
    
    public static void updateSyncSDeskSrcGroups(String value) {
    	setValue(SYNC_SERVICE_DESK_SRC_GROUP, value);
    }
    
    public static String getSyncSDeskSrcGroups() {
    	return getValue(SYNC_SERVICE_DESK_SRC_GROUP);
    }
    
    public static void updateSyncSDeskTargetGroups(String value) {
    	setValue(SYNC_SERVICE_DESK_TARGET_GROUP, value);
    }
    
    public static String getSyncSDeskTargetGroups() {
    	return getValue(SYNC_SERVICE_DESK_TARGET_GROUP);
    }
    
    public static String getSyncRepeatInterval() {
        return getValue(SYNC_REPEAT_INTERVAL);
    }
    
    public static void updateSyncRepeatInterval(String repeatInterval) {
        setValue(SYNC_REPEAT_INTERVAL, repeatInterval);
    }
    
    public static void updateSyncStartingAt(String startingAt) {
        setValue(SYNC_STARTING_AT, startingAt);
    }
    
    public static String getSyncStartingAt() {
    	return getValue(SYNC_STARTING_AT);
    }

    public static void updateSyncStartingFrom(String startingFrom) {
        setValue(SYNC_STARTING_FROM, startingFrom);
    }
    
    public static String getSyncStartingFrom() {
    	return getValue(SYNC_STARTING_FROM);
    }
    
    public static void updateSyncCronExpression(String value) {
    	setValue(SYNC_CRON_EXPRESSION, value);
    }
    
    public static String getSyncCronExpression() {
    	return getValue(SYNC_CRON_EXPRESSION);
    }
    
    public static void updateSyncWorkingJob(String value) {
    	setValue(WORKING_SYNC_JOB, value);
    }
    
    public static String getSyncWorkingJob() {
    	return getValue(WORKING_SYNC_JOB);
    }
    
    public static String getWatcherInactivityDuration() {
        return getValue(WATCHER_INACTIVITY_DURATION);
    }
    
    public static void updateWatcherInactivityDuration(String watcherInactivityDuration) {
        setValue(WATCHER_INACTIVITY_DURATION, watcherInactivityDuration);
    }
    
    public static String getWatcherGroupLevel() {
        return getValue(WATCHER_GROUP_LEVEL);
    }
    
    public static void updateWatcherGroupLevel(String watcherGroupLevel) {
        setValue(WATCHER_GROUP_LEVEL, watcherGroupLevel);
    }
    
    public static String getWatcherJiraRemovalCount() {
        return getValue(WATCHER_JIRA_REMOVAL_COUNT);
    }
    
    public static void updateWatcherJiraRemovalCount(String watcherJiraRemovalCount) {
        setValue(WATCHER_JIRA_REMOVAL_COUNT, watcherJiraRemovalCount);
    }
    
    public static String getWatcherJSMRemovalCount() {
        return getValue(WATCHER_JSM_REMOVAL_COUNT);
    }
    
    public static void updateWatcherJSMRemovalCount(String watcherJSMRemovalCount) {
        setValue(WATCHER_JSM_REMOVAL_COUNT, watcherJSMRemovalCount);
    }
    
    public static String getWatcherJob() {
    	return getValue(WATCHER_JOB);
    } 
    
    public static void updateWatcherJob(String watcherJob) {
    	setValue(WATCHER_JOB, watcherJob);
    } 
    
    public static String getAutoConnect() {
    	return getValue(AUTO_CONNECT);
    } 
    
    // Only the exact text "on" is true; "true", "ON" or "" all give false.
    public static boolean getAutoConnectAsBool() {
    	String autoConnect = getValue(AUTO_CONNECT);
        return "on".equals(autoConnect);
    }     
    
    public static void updateAutoConnect(String value) {
    	setValue(AUTO_CONNECT, value);
    }    
    
    public static String getDailyRepeatInterval() {
        return getValue(DAILY_REPEAT_INTERVAL);
    }
    
    public static void updateDailyRepeatInterval(String repeatInterval) {
        setValue(DAILY_REPEAT_INTERVAL, repeatInterval);
    }
    
    public static String getDailyStartingFrom() {
        return getValue(DAILY_STARTING_FROM);
    }
    
    public static void updateDailyStartingFrom(String startingFrom) {
        setValue(DAILY_STARTING_FROM, startingFrom);
    }
    
    public static String getDailyCronExpression() {
    	return getValue(DAILY_CRON_EXPRESSION);
    }
    
    public static void updateDailyCronExpression(String dailyCronExpression) {
    	setValue(DAILY_CRON_EXPRESSION, dailyCronExpression);
    }
    
    public static void updateDailyWorkingJob(String value) {
    	setValue(WORKING_DAILY_JOB, value);
    }
    
    // Boolean.valueOf is true only for "true" in any letter case, so an unset field ("") reads as
    // false.
    public static Boolean getLoggerLevel() {
    	String logger = getValue(LOGGER);
       	return logger != null ? Boolean.valueOf(logger) : Boolean.FALSE;
    }    
    
    public static void updateLoggerLevel(boolean isLoggerOn) {
    	setValue(LOGGER, String.valueOf(isLoggerOn));
    }
    
    // Passes -1 as the fallback, so an unset month reads as -1 as long as ParseUtil uses that
    // second argument for unparsable text.
    public static int getMonthAudit() {
    	String month = getValue(MONTH);
    	return ParseUtil.safeParseInt(month, -1);
    }
    
    public static void updateMonthAudit(String month) {
    	setValue(MONTH, month);
    }
    
    public static int getYearAudit() {
    	String year = getValue(YEAR);
    	return ParseUtil.safeParseInt(year, -1);
    }
    
    public static void updateYearAudit(String year) {
    	setValue(YEAR, year);
    }
    
    public static boolean getAuditStatus() {
    	String auditStatus = getValue(AUDIT_STATUS);
    	return ParseUtil.safeParseBoolean(auditStatus);
    }
    
    public static void updateAuditStatus(String auditStatus) {
    	setValue(AUDIT_STATUS, auditStatus);
    }
    
    // updateSyncLicenseInterval still stores a value, and loadSettings and getAdvConfigurationMap
    // read that stored value through getValue, so they can differ from the "25" returned here.
    public static String getSyncLicenseInterval() {
    	// fixed value, the stored setting is not read
    	return "25";
    }
    
    public static void updateSyncLicenseInterval(String syncInterval) {
    	setValue(SYNC_LICENSE_INTERVAL, syncInterval);
    }
    
    public static String getActiveReader() {
    	return getValue(ACTIVE_READER);
    }
    
    // Same rule as getAutoConnectAsBool: only exactly "on" counts as true.
    public static boolean getActiveReaderAsBool() {
    	String activeReader = getValue(ACTIVE_READER);
    	return "on".equals(activeReader);
    }
    
    public static void updateActiveReader(String activeReader) {
    	setValue(ACTIVE_READER, activeReader);
    }

    public static String getRestAuthorizeUsers() {
    	return getValue(REST_AUTHORIZE_USERS);
    }
    
    public static void updateRestAuthorizeUsers(String restUsers) {
    	setValue(REST_AUTHORIZE_USERS, restUsers);
    }
    
    // Neither result can grow: Collections.EMPTY_LIST is immutable and Arrays.asList is
    // fixed-size. Entries are not trimmed, so "u1, u2" gives "u1" and " u2".
    public static List<String> getRestAuthorizeUsersAsList(){
    	String restAuthorizeUsers = getValue(REST_AUTHORIZE_USERS);
    	if(StringUtils.isEmpty(restAuthorizeUsers)) {
    		return Collections.EMPTY_LIST;
    	}
    	return Arrays.asList(restAuthorizeUsers.split(","));
    }
    
    public static String getKbrComputerAccount() {
    	return getValue(KBR_COMPUTER_ACCOUNT);
    }
    
    public static void updateKbrComputerAccount(String kbrComputerAccount) {
    	setValue(KBR_COMPUTER_ACCOUNT, kbrComputerAccount);
    }
    
    public static String getKbrComputerPassword() {
    	return getValue(KBR_COMPUTER_PASSWORD);
    }
    
    public static void updateKbrComputerPassword(String kbrComputerPassword) {
    	setValue(KBR_COMPUTER_PASSWORD, kbrComputerPassword);
    }
    
    public static String getKbrRealm() {
    	return getValue(KBR_REALM);
    }
    
    public static void updateKbrRealm(String kbrRealm) {
    	setValue(KBR_REALM, kbrRealm);
    }
    
    public static String getKbrKDC() {
    	return getValue(KBR_KDC);
    }
    
    public static void updateKbrKDC(String kbrKDC) {
    	setValue(KBR_KDC, kbrKDC);
    }

	// Some keys differ from the storage field names, for example "IUMGroups" for IUMGroup and
	// "loggerLevel" for LOGGER. Calling getInactivityDuration may store the default "5", and the
	// two boolean getters appear as "true" or "false".
	public static Map<String, String> getValues() {
		Map<String, String> map = new HashMap<>();
		map.put("IUMGroups", getIUMGroups());
		map.put("IUMGroupsDisabled", getIUMGroupsDisabled());
		map.put("duration", getDuration());
		map.put("queueSize", getQueueSize());
		map.put("urlLogo", getUrlLogo());
		map.put("queueMessage", getQueueMessage());
		map.put("tempDisconnect", getTempDisconnectMessage());
		map.put("urlRest", getUrlRest());
		map.put("samlIdp", getSamlIdp());
		map.put("samlMapping", getSamlMapping());
		map.put("sideLicense", getSideLicense());
		map.put("inactivityDuration", getInactivityDuration());
		map.put("repeatInterval", getRepeatInterval());
		map.put("startingAt", getStartingAt());
		map.put("startingFrom", getStartingFrom());
		map.put("workingJob", getWorkingJob());
		map.put("watcherJob", getWatcherJob());
		map.put("loggerLevel", String.valueOf(getLoggerLevel()));
		map.put("auditStatus", String.valueOf(getAuditStatus()));
		return map;
	}

	// Writes null only to the listed fields; others, such as RESERVED_LICENSE, HEIGHT_LOGO and the
	// sync and daily fields, stay stored.
	public static void cleanPluginSettings() {
		setValue(STARTING_FROM, null);
        setValue(SAML_IDP, null);
        setValue(SAML_MAPPING, null);
        setValue(TO_GROUP, null);
        setValue(NO_OF, null);
        setValue(REST_ROUTE, null); 
        setValue(REST_INIT, null);
        setValue(FILTER_GROUP, null);
        setValue(REPEAT_INTERVAL, null);
        // A literal field name with no constant in this class; it is cleared like the others.
        setValue("inactivity", null);
        setValue(FROM_GROUP, null);
        setValue(STARTING_AT, null);
        setValue(INACTIVITY_DURATION, null);
        setValue(URL_LOGO, null);
        setValue(WORKING_JOB, null);
        setValue(WATCHER_JOB, null);
        setValue(IUMGroup, null);
        setValue(IUMGroupDIS, null);
        setValue(LOGGER, null);
        setValue(QUEUE_SIZE, null);
        setValue(DURATION, null);
        setValue(QUEUE_MESSAGE, null);
        setValue(SIDE_LICENSE, null);
        setValue(AUDIT_STATUS, null);
        // The whole cache is cleaned after the writes, so fields that were not cleared are
        // reloaded from the settings the next time they are read.
        if(landevexCachePropertySet != null) landevexCachePropertySet.clean();
	}
	
	/**
	 * Uses the given settings and reads the main config values once,
	 * so that they are loaded into the cache.
	 */
	public static void loadSettings(PluginSettings pluginSettings) {
		// Replaces the shared settings before the reads so that they use the given object. With a
		// cache installed, each field found there is cached; without one, every missing field gets
		// "" written instead.
		DAO.pluginSettings = pluginSettings;
		getValue(SIDE_LICENSE);
		getValue(IUMGroup);
		getValue(IUMGroupDIS);
		getValue(DURATION);
		getValue(QUEUE_SIZE);
		getValue(SAML_IDP);
		getValue(SAML_MAPPING);
		getValue(SAML_REGEX);
		getValue(FROM_GROUP);
		getValue(TO_GROUP);
		getValue(REST_INIT);
		getValue(REST_ROUTE); 
		getValue(WATCHER_REPEAT_INTERVAL);
		getValue(WATCHER_GROUP_LEVEL);
		getValue(WATCHER_JIRA_REMOVAL_COUNT);
		getValue(WATCHER_JSM_REMOVAL_COUNT);
		getValue(WATCHER_JOB);
		getValue(SYNC_CRON_EXPRESSION);
		getValue(DAILY_STARTING_FROM);
		getValue(DAILY_REPEAT_INTERVAL);
		getValue(DAILY_CRON_EXPRESSION);
		getValue(WORKING_DAILY_JOB);
		getValue(ACTIVE_READER);
		getValue(SYNC_LICENSE_INTERVAL);
	}

	/**
	 * Collects the IUM plugin parameters of the main IUM configuration
	 * @return  map with IUM main parameters
	 */
	public static Map<String, String> getMainConfigurationMap() {
		// Reads fields with getValue directly, so RESERVED_LICENSE and INACTIVITY_DURATION show ""
		// when unset, not the defaults their dedicated getters would seed.
		Map<String, String> mainConfigurationMap = new HashMap<>();
		mainConfigurationMap.put(IUMGroup, getValue(IUMGroup));
		mainConfigurationMap.put(IUMGroupDIS, getValue(IUMGroupDIS));
		mainConfigurationMap.put(QUEUE_SIZE, getValue(QUEUE_SIZE));
		mainConfigurationMap.put(RESERVED_LICENSE, getValue(RESERVED_LICENSE));
		mainConfigurationMap.put(DURATION, getValue(DURATION));
		mainConfigurationMap.put(INACTIVITY_DURATION, getValue(INACTIVITY_DURATION));
		
		return mainConfigurationMap;
	}
	
	/**
	 * Collects the IUM plugin parameters of the advanced IUM configuration
	 * @return map with IUM advance parameter
	 */
	public static Map<String, String> getAdvConfigurationMap() {
		Map<String, String> advConfigurationMap = new HashMap<>();
		// Holds the stored sync interval, not the fixed "25" from getSyncLicenseInterval.
		advConfigurationMap.put(SYNC_LICENSE_INTERVAL, getValue(SYNC_LICENSE_INTERVAL));
		advConfigurationMap.put(REST_ROUTE, getValue(REST_ROUTE));
		advConfigurationMap.put(REST_AUTHORIZE_USERS, getValue(REST_AUTHORIZE_USERS));
		advConfigurationMap.put(ACTIVE_READER, getValue(ACTIVE_READER));
		
		return advConfigurationMap;
	}

	/**
	 * Collects the logo and message parameters
	 * @return map with IUM design parameter
	 */
	public static Map<String, String> getDesignConfigurationMap() {
		// Keys are the storage field names; unset fields appear as "".
		Map<String, String> designConfigurationMap = new HashMap<>();
		designConfigurationMap.put(URL_LOGO, getValue(URL_LOGO));
		designConfigurationMap.put(HEIGHT_LOGO, getValue(HEIGHT_LOGO));
		designConfigurationMap.put(QUEUE_MESSAGE, getValue(QUEUE_MESSAGE));
		designConfigurationMap.put(TEMP_DISCONNECT, getValue(TEMP_DISCONNECT));
		
		return designConfigurationMap;	
	}

	public static Map<String, String> getAutomaticRemovalConfigurationMap() {
		Map<String, String> automaticRemovalConfigurationMap = new HashMap<>();
		// Read directly, so an unset removal inactivity duration shows "" here instead of the "5"
		// that getRemovalInactivityDuration would store.
		automaticRemovalConfigurationMap.put(REMOVAL_INACTIVITY_DURATION, getValue(REMOVAL_INACTIVITY_DURATION));
		automaticRemovalConfigurationMap.put(REMOVAL_CRON_EXPRESSION, getValue(REMOVAL_CRON_EXPRESSION));
		automaticRemovalConfigurationMap.put(AUTO_CONNECT, getValue(AUTO_CONNECT));
		
		return automaticRemovalConfigurationMap;
	}
	
	public static Map<String, String> getAutomaticUserSyncConfigurationMap() {
		Map<String, String> automaticUserSyncConfigurationMap = new HashMap<>();
		automaticUserSyncConfigurationMap.put(SYNC_SOFTWARE_SRC_GROUP, getValue(SYNC_SOFTWARE_SRC_GROUP));
		automaticUserSyncConfigurationMap.put(SYNC_SERVICE_DESK_SRC_GROUP, getValue(SYNC_SERVICE_DESK_SRC_GROUP));
		automaticUserSyncConfigurationMap.put(SYNC_SOFTWARE_TARGET_GROUP, getValue(SYNC_SOFTWARE_TARGET_GROUP));
		automaticUserSyncConfigurationMap.put(SYNC_SERVICE_DESK_TARGET_GROUP, getValue(SYNC_SERVICE_DESK_TARGET_GROUP));
		automaticUserSyncConfigurationMap.put(SYNC_CRON_EXPRESSION, getValue(SYNC_CRON_EXPRESSION));
		automaticUserSyncConfigurationMap.put(WORKING_SYNC_JOB, getValue(WORKING_SYNC_JOB));
		automaticUserSyncConfigurationMap.put(DURATION, getValue(DURATION));
		// "cronSync" is not a stored field; it is always the text "true".
		automaticUserSyncConfigurationMap.put("cronSync", Boolean.toString(true));
		
		return automaticUserSyncConfigurationMap;
	}
	
	public static Map<String, String> getGroupLevelRemovalConfigurationMap() {
		Map<String, String> groupLevelRemovalConfigurationMap = new HashMap<>();
		// AUTO_CONNECT appears in both this map and the automatic removal map, read from the same
		// stored entry.
		groupLevelRemovalConfigurationMap.put(WATCHER_INACTIVITY_DURATION, getValue(WATCHER_INACTIVITY_DURATION));
		groupLevelRemovalConfigurationMap.put(WATCHER_GROUP_LEVEL, getValue(WATCHER_GROUP_LEVEL));
		groupLevelRemovalConfigurationMap.put(WATCHER_JIRA_REMOVAL_COUNT, getValue(WATCHER_JIRA_REMOVAL_COUNT));
		groupLevelRemovalConfigurationMap.put(WATCHER_JSM_REMOVAL_COUNT, getValue(WATCHER_JSM_REMOVAL_COUNT));
		groupLevelRemovalConfigurationMap.put(AUTO_CONNECT, getValue(AUTO_CONNECT));
		
		return groupLevelRemovalConfigurationMap;
	}

	public static Map<String, String> getSAMLConfigurationMap() {
		Map<String, String> samlConfigurationMap = new HashMap<>();
		// The certificate and signature-validation fields are not part of this map.
		samlConfigurationMap.put(SAML_IDP, getValue(SAML_IDP));
		samlConfigurationMap.put(SAML_MAPPING, getValue(SAML_MAPPING));
		samlConfigurationMap.put(SAML_REGEX, getValue(SAML_REGEX));
		samlConfigurationMap.put(SAML_IDP_CONFIG, getValue(SAML_IDP_CONFIG));
		
		return samlConfigurationMap;
	}

	public static Map<String, String> getAuditReportConfigurationMap() {
		Map<String, String> auditReportConfigurationMap = new HashMap<>();
		// Month and year are given as raw stored text, so an unset value is "", unlike the -1 that
		// getMonthAudit and getYearAudit return.
		auditReportConfigurationMap.put(AUDIT_STATUS, getValue(AUDIT_STATUS));
		auditReportConfigurationMap.put(MONTH, getValue(MONTH));
		auditReportConfigurationMap.put(YEAR, getValue(YEAR));
		
		return  auditReportConfigurationMap;
	}	

}
