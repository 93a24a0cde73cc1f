// Stand-in for com.atlassian.sal.api.pluginsettings.PluginSettingsFactory (host API).
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
