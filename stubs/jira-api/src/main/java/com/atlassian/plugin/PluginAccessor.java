// Stand-in for com.atlassian.plugin.PluginAccessor (host API).
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);
}
