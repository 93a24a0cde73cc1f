// Stand-in for com.atlassian.upm.api.license.event.PluginLicenseAddedEvent (host API).
package com.atlassian.upm.api.license.event;

public final class PluginLicenseAddedEvent extends PluginLicenseChangeEvent {
}
