// Stand-in for UPM's PluginLicenseEventRegistry: keeps the plugin's licence listeners; the host never fires a licence event, a test may with publish.
package standin.host.license;

import com.atlassian.upm.api.license.PluginLicenseEventRegistry;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import standin.host.HostComponent;
import standin.host.event.HostEventPublisher;

@HostComponent
public class HostPluginLicenseEventRegistry implements PluginLicenseEventRegistry {

    private final Set<Object> listeners = new CopyOnWriteArraySet<>();
    private final HostEventPublisher events = new HostEventPublisher();

    public HostPluginLicenseEventRegistry() {
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
        events.register(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
        events.unregister(listener);
    }

    /** Hands a licence event to the registered listeners' @EventListener methods that take it. */
    public void publish(Object event) {
        events.publish(event);
    }
}
