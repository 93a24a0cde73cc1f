// Stand-in for com.atlassian.plugin.PluginState (host API).
package com.atlassian.plugin;

public enum PluginState {
    ENABLED
}
