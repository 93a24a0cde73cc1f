/*
 * Stores the automation app's source and target group names in Jira's global plugin settings. It
 * also reads, without ever writing, two comma-separated values kept under the user management
 * plugin's keys and takes the second entry of each. Every read asks the factory for global
 * settings afresh. save removes a key instead of storing a blank value, and isConfigured relies on
 * that rule.
 */
package de.landevex.jira.addon.automation.config;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Holds the source/target group names used by the IUM Automation rules. Stored in
 * Atlassian SAL plugin (global) settings.
 */
@Component
public class IumSettings {

    /**
     * The prefix keeps this app's keys apart from other entries in the shared global settings.
     */
    private static final String PREFIX = "de.landevex.jira.addon.automation.ium-automation.";
    private static final String KEY_SOURCE = PREFIX + "sourceGroup";
    private static final String KEY_TARGET = PREFIX + "targetGroup";

    //these are the keys used from the IUM User management plugin
    private static final String KEY_IUM_GROUP_DISABLE = "de.landevex.jira.addons.usermanager.IUMGroupDIS";
    private static final String KEY_IUM_GROUP_ENABLE = "de.landevex.jira.addons.usermanager.IUMGroup";

    private final PluginSettingsFactory pluginSettingsFactory;

    @Inject
    public IumSettings(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public String getSourceGroup() {
        return readString(KEY_SOURCE);
    }

    public String getTargetGroup() {
        return readString(KEY_TARGET);
    }

    /**
     * Returns the second comma-separated entry of the IUMGroupDIS value, untrimmed. For example,
     * "a,b,c" gives "b". A missing value, "a" or "a," gives "", because split drops trailing empty
     * parts.
     */
    public String getIUMSourceGroup(){
        String iumDisableGroups = readString(KEY_IUM_GROUP_DISABLE);

        if(StringUtils.isEmpty(iumDisableGroups))
            return "";

        String[] groups = iumDisableGroups.split(",");
        if(groups.length > 1)
            return groups[1];

        return "";
    }

    /**
     * Applies the same second-entry rule to the IUMGroup key.
     */
    public String getIUMTargetGroup(){
        String iumEnableGroups = readString(KEY_IUM_GROUP_ENABLE);

        if(StringUtils.isEmpty(iumEnableGroups))
            return "";

        String[] groups = iumEnableGroups.split(",");
        if(groups.length > 1)
            return groups[1];

        return "";
    }

    /**
     * True only when both stored names are non-blank; because save removes blank values, this
     * means both keys are present.
     */
    public boolean isConfigured() {
        return StringUtils.isNotBlank(getSourceGroup()) && StringUtils.isNotBlank(getTargetGroup());
    }

    /**
     * A blank argument deletes its key instead of being stored, so saving blanks leaves the app
     * unconfigured.
     */
    public void save(String sourceGroup, String targetGroup) {
        PluginSettings s = pluginSettingsFactory.createGlobalSettings();
        writeString(s, KEY_SOURCE, sourceGroup);
        writeString(s, KEY_TARGET, targetGroup);
    }

    private String readString(String key) {
        Object v = pluginSettingsFactory.createGlobalSettings().get(key);
        // Absent keys give null, and any other stored value is converted with toString.
        return v == null ? null : v.toString();
    }

    private static void writeString(PluginSettings s, String key, String value) {
        if (StringUtils.isBlank(value)) {
            s.remove(key);
        } else {
            s.put(key, value.trim());
        }
    }
}
