// Stand-in for com.atlassian.upm.api.license.PluginLicenseEventRegistry (host API).
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {
    void register(Object listener);

    void unregister(Object listener);
}
