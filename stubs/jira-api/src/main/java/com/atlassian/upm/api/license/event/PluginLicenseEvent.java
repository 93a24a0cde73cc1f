// Stand-in for com.atlassian.upm.api.license.event.PluginLicenseEvent (host API).
package com.atlassian.upm.api.license.event;

public abstract class PluginLicenseEvent {
}
