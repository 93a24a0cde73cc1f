// Stand-in for the Jira host's plugin system: the host components as Spring beans (and in ComponentAccessor), then one
// plugin read from its atlassian-plugin.xml with its package scanned as the Spring Scanner would.
package standin.runner.jakarta;

import com.atlassian.jira.component.ComponentAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import standin.host.HostComponent;
import standin.host.HostDatabase;
import standin.host.i18n.I18nBundles;

/**
 * Servlet-free: the web server and the rule runner both start from here. {@link #start} connects the host database
 * (with the demo data if asked), registers every {@code @HostComponent} of standin.host as a bean and puts each into
 * ComponentAccessor under the host types it implements, and only then scans the plugin's package (plugin classes read
 * ComponentAccessor when they are built).
 */
public final class PluginHost implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(PluginHost.class);
    private static final String[] HOST_API = {"com.atlassian.", "com.codebarrel.", "com.opensymphony."};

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
        AnnotationConfigApplicationContext host = hostContext(loader);
        PluginDescriptor descriptor = PluginDescriptor.read(loader, "atlassian-plugin.xml");
        if (pluginPackage == null) {
            pluginPackage = descriptor.key.substring(0, descriptor.key.lastIndexOf('.'));
        }
        descriptor.i18n.forEach(baseName -> I18nBundles.register(loader, baseName));
        return new PluginHost(loader, descriptor, host, pluginContext(host, loader, pluginPackage));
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

    /** Every @HostComponent of standin.host as a bean; then each bean into ComponentAccessor under its host types. */
    static AnnotationConfigApplicationContext hostContext(ClassLoader loader) {
        AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext();
        host.setClassLoader(loader);
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(host, false);
        scanner.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
        scanner.addIncludeFilter(new AnnotationTypeFilter(HostComponent.class));
        scanner.scan("standin.host");
        for (String name : host.getBeanDefinitionNames()) {
            if (host.getBeanDefinition(name) instanceof AbstractBeanDefinition) {
                ((AbstractBeanDefinition) host.getBeanDefinition(name)).setDestroyMethodName(AbstractBeanDefinition.INFER_METHOD);
            }
        }
        host.refresh();
        Map<Class<?>, String> registered = new HashMap<>();
        for (String name : host.getBeanDefinitionNames()) {
            Object bean = host.getBean(name);
            if (bean.getClass().isAnnotationPresent(HostComponent.class)) {
                for (Class<?> type : hostTypes(bean.getClass())) {
                    String previous = registered.putIfAbsent(type, name);
                    if (previous == null) {
                        register(type, bean);
                    } else {
                        LOG.warn("{} is implemented by {} and {}; ComponentAccessor keeps the first", type.getName(), previous, name);
                    }
                }
            }
        }
        return host;
    }

    private static Set<Class<?>> hostTypes(Class<?> type) {
        Set<Class<?>> types = new LinkedHashSet<>();
        List<Class<?>> todo = new ArrayList<>(List.of(type));
        while (!todo.isEmpty()) {
            Class<?> t = todo.remove(0);
            for (String prefix : HOST_API) {
                if (t.getName().startsWith(prefix)) {
                    types.add(t);
                }
            }
            if (t.getSuperclass() != null) {
                todo.add(t.getSuperclass());
            }
            todo.addAll(List.of(t.getInterfaces()));
        }
        return types;
    }

    @SuppressWarnings("unchecked")
    private static void register(Class<?> type, Object bean) {
        ComponentAccessor.register((Class<Object>) type, bean);
    }

    /** The plugin's package scanned as the Spring Scanner does, its imports served by the host beans. */
    static AnnotationConfigApplicationContext pluginContext(AnnotationConfigApplicationContext host, ClassLoader loader,
                                                            String pluginPackage) {
        AnnotationConfigApplicationContext plugin = new AnnotationConfigApplicationContext();
        plugin.setParent(host);
        plugin.setClassLoader(loader);
        plugin.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
        plugin.scan(pluginPackage);
        plugin.refresh();
        return plugin;
    }

    /** The plugin's bean of exactly this class, else a new instance with its constructor autowired. */
    Object instance(Class<?> type) {
        for (String name : plugin.getBeanNamesForType(type, false, false)) {
            if (plugin.getType(name) == type) {
                return plugin.getBean(name);
            }
        }
        return plugin.getAutowireCapableBeanFactory().createBean(type);
    }

    Object instance(String className) throws ClassNotFoundException {
        return instance(Class.forName(className, true, loader));
    }
}
