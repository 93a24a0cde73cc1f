// Stand-in for the Jira host's plugin system, shared by both runners (compiled into each with its Spring version):
// the host components as Spring beans and in ComponentAccessor, the plugin's AO tables, the plugin's Spring context.
package standin.runner.common;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.java.ao.RawEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import standin.host.HostComponent;
import standin.host.PluginDescriptor;
import standin.host.ao.HostActiveObjects;

/** Servlet-free steps of loading a plugin, in the order a runner calls them. */
public final class HostContexts {

    private static final Logger LOG = LoggerFactory.getLogger(HostContexts.class);
    private static final String[] HOST_API = {"com.atlassian.", "com.codebarrel.", "com.opensymphony."};

    private HostContexts() {
    }

    /** Every @HostComponent of standin.host as a bean; then each bean into ComponentAccessor under its host types. */
    public static AnnotationConfigApplicationContext hostContext(ClassLoader loader,
                                                                  Consumer<AnnotationConfigApplicationContext> hostBeans) {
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
        hostBeans.accept(host);
        host.refresh();
        Map<Class<?>, String> registered = new HashMap<>();
        for (String name : host.getBeanDefinitionNames()) {
            Object bean = host.getBean(name);
            if (host.getBeanDefinition(name).getRole() == BeanDefinition.ROLE_APPLICATION) {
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

    /** Creates the tables of the descriptor's AO entities, then runs its upgrade tasks. */
    @SuppressWarnings("unchecked")
    public static void startActiveObjects(AnnotationConfigApplicationContext host, PluginDescriptor descriptor,
                                           ClassLoader loader) throws ClassNotFoundException {
        if (descriptor.aoEntities.isEmpty()) {
            return;
        }
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (String name : descriptor.aoEntities) {
            entities.add((Class<? extends RawEntity<?>>) Class.forName(name, true, loader));
        }
        host.getBean(ActiveObjects.class).migrate(entities.toArray(new Class[0]));
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (String name : descriptor.upgradeTasks) {
            tasks.add((ActiveObjectsUpgradeTask) host.getAutowireCapableBeanFactory().createBean(Class.forName(name, true, loader)));
        }
        host.getBean(HostActiveObjects.class).upgrade(tasks);
    }

    /** The plugin's package scanned as the Spring Scanner does; exported services also go into ComponentAccessor. */
    public static AnnotationConfigApplicationContext pluginContext(AnnotationConfigApplicationContext host, ClassLoader loader,
                                                                    String pluginPackage) {
        AnnotationConfigApplicationContext plugin = new AnnotationConfigApplicationContext();
        plugin.setParent(host);
        plugin.setClassLoader(loader);
        plugin.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
        plugin.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                ExportAsService export = bean.getClass().getAnnotation(ExportAsService.class);
                if (export != null) {
                    Class<?>[] types = export.value().length > 0 ? export.value() : bean.getClass().getInterfaces();
                    for (Class<?> type : types.length > 0 ? types : new Class<?>[] {bean.getClass()}) {
                        register(type, bean);
                    }
                }
                return bean;
            }
        });
        plugin.scan(pluginPackage);
        plugin.refresh();
        return plugin;
    }

    /** The plugin's bean of exactly this class, else a new instance with its constructor autowired. */
    public static Object instance(AnnotationConfigApplicationContext plugin, Class<?> type) {
        for (String name : plugin.getBeanNamesForType(type, false, false)) {
            if (plugin.getType(name) == type) {
                return plugin.getBean(name);
            }
        }
        return plugin.getAutowireCapableBeanFactory().createBean(type);
    }
}
