package de.landevex.jira.addon.IUM;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Test only: a UPM licence manager that holds a valid licence for the plugin, put into the host in place of the
 * host's (which never holds one). {@link #licensed} lets a test see the unlicensed behaviour.
 */
public class LicensedPluginLicenseManager implements PluginLicenseManager {

    public static volatile boolean licensed = true;

    @Override
    public Option<PluginLicense> getLicense() {
        if (!licensed) {
            return Option.none();
        }
        return Option.some(new PluginLicense() {
            @Override
            public String getRawLicense() {
                return "test licence";
            }

            @Override
            public boolean isValid() {
                return true;
            }
        });
    }
}
