// Stand-in for the host's plugin system (PluginAccessor, PluginController): the plugins are those whose descriptor the host runs, all enabled.
package standin.host.misc;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginState;

import org.w3c.dom.Element;

import standin.host.HostComponent;

@HostComponent
public class HostPlugins implements PluginAccessor, PluginController {

    public HostPlugins() {
    }

    /** The plugin of the key, or null when the host runs none such; the service desk's services are the host's (HostServiceDesk). */
    @Override
    public Plugin getPlugin(String key) {
        if ("com.atlassian.servicedesk".equals(key)) {
            return () -> PluginState.ENABLED;
        }
        for (Element descriptor : PluginDescriptors.all()) {
            if (descriptor.getAttribute("key").equals(key)) {
                return () -> PluginState.ENABLED;
            }
        }
        return null;
    }
}
