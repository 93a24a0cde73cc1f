// Stand-in for com.atlassian.plugin.Plugin (host API).
package com.atlassian.plugin;

public interface Plugin {
    PluginState getPluginState();
}
