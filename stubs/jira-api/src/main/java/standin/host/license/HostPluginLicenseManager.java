// Stand-in for UPM's PluginLicenseManager: no plugin licence is installed on the stand-in host, ever.
package standin.host.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import standin.host.HostComponent;

/** Answers "no licence" always; it has no switch. */
@HostComponent
public class HostPluginLicenseManager implements PluginLicenseManager {

    public HostPluginLicenseManager() {
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
