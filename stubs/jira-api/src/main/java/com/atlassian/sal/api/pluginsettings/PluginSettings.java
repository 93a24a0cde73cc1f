// Stand-in for com.atlassian.sal.api.pluginsettings.PluginSettings (host API).
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
