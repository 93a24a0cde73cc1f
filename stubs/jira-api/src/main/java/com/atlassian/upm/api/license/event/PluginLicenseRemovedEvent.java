// Stand-in for com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent (host API).
package com.atlassian.upm.api.license.event;

public final class PluginLicenseRemovedEvent extends PluginLicenseEvent {
}
