// Stand-in for com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent (host API).
package com.atlassian.upm.api.license.event;

public final class PluginLicenseUpdatedEvent extends PluginLicenseChangeEvent {
}
