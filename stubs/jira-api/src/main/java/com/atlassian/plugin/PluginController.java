// Stand-in for com.atlassian.plugin.PluginController (host API).
package com.atlassian.plugin;

public interface PluginController {
}
