// Stand-in for UPM's PluginLicenseEventRegistry: keeps the plugin's licence listeners; no licence event happens on the stand-in host.
package standin.host.license;

import com.atlassian.upm.api.license.PluginLicenseEventRegistry;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import standin.host.HostComponent;

@HostComponent
public class HostPluginLicenseEventRegistry implements PluginLicenseEventRegistry {

    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    public HostPluginLicenseEventRegistry() {
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
