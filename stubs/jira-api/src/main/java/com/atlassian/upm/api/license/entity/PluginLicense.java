// Stand-in for com.atlassian.upm.api.license.entity.PluginLicense (host API).
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    String getRawLicense();

    boolean isValid();
}
