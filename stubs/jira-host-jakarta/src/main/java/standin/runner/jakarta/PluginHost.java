// Stand-in for the Jira host's plugin system: the host components as Spring beans (and in ComponentAccessor), then one
// plugin read from its atlassian-plugin.xml with its package scanned as the Spring Scanner would.
package standin.runner.jakarta;

import com.atlassian.jira.component.ComponentAccessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import standin.host.HostComponent;
import standin.host.HostDatabase;
import standin.host.PluginDescriptor;
import standin.host.i18n.I18nBundles;
import standin.runner.common.HostContexts;

/**
 * Servlet-free: the web server and the rule runner both start from here. {@link #start} connects the host database
 * (with the demo data if asked), registers every {@code @HostComponent} of standin.host as a bean and puts each into
 * ComponentAccessor under the host types it implements, and only then scans the plugin's package (plugin classes read
 * ComponentAccessor when they are built).
 */
public final class PluginHost implements AutoCloseable {

    final ClassLoader loader;
    final PluginDescriptor descriptor;
    final AnnotationConfigApplicationContext host;
    final AnnotationConfigApplicationContext plugin;

    private PluginHost(ClassLoader loader, PluginDescriptor descriptor, AnnotationConfigApplicationContext host,
                       AnnotationConfigApplicationContext plugin) {
        this.loader = loader;
        this.descriptor = descriptor;
        this.host = host;
        this.plugin = plugin;
    }

    /** Starts the host and the plugin of the classpath; pluginPackage null means the plugin key without its last part. */
    public static PluginHost start(String pluginPackage, boolean demo) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        HostDatabase database = HostDatabase.get();
        if (demo) {
            database.runScript("standin/demo-data.sql");
        }
        AnnotationConfigApplicationContext host = HostContexts.hostContext(loader, h -> { });
        PluginDescriptor descriptor = PluginDescriptor.read(loader, "atlassian-plugin.xml");
        if (pluginPackage == null) {
            pluginPackage = descriptor.key.substring(0, descriptor.key.lastIndexOf('.'));
        }
        descriptor.i18n.forEach(baseName -> I18nBundles.register(loader, baseName));
        return new PluginHost(loader, descriptor, host, HostContexts.pluginContext(host, loader, pluginPackage));
    }

    /** A host component or plugin bean of the given type. */
    public <T> T getBean(Class<T> type) {
        return plugin.getBean(type);
    }

    @Override
    public void close() {
        plugin.close();
        host.close();
    }

    /** The plugin's bean of exactly this class, else a new instance with its constructor autowired. */
    Object instance(Class<?> type) {
        return HostContexts.instance(plugin, type);
    }

    Object instance(String className) throws ClassNotFoundException {
        return instance(Class.forName(className, true, loader));
    }
}
