// Stand-in for com.atlassian.upm.api.license.event.PluginLicenseChangeEvent (host API).
package com.atlassian.upm.api.license.event;

public abstract class PluginLicenseChangeEvent extends PluginLicenseEvent {
}
