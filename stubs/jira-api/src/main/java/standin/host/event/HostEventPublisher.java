// Stand-in for the host's EventPublisher: hands each event, synchronously, to the @EventListener methods that take it.
package standin.host.event;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.host.HostComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A listener's methods annotated @EventListener with one parameter receive every event that parameter's type fits. */
@HostComponent
public class HostEventPublisher implements EventPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(HostEventPublisher.class);

    private final Map<Object, List<Method>> listeners = new ConcurrentHashMap<>();

    @Override
    public void publish(Object event) {
        // A null event is dropped silently here, whereas the EventPublisherImpl of atlassian-event
        // rejects a null event with an exception.
        if (event == null) {
            return;
        }
        listeners.forEach((listener, methods) -> {
            for (Method method : methods) {
                if (method.getParameterTypes()[0].isInstance(event)) {
                    invoke(listener, method, event);
                }
            }
        });
    }

    @Override
    public void register(Object listener) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && !method.isBridge() && !overridden(methods, method)) {
                    method.setAccessible(true);
                    methods.add(method);
                }
            }
        }
        listeners.put(listener, methods);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    private static boolean overridden(List<Method> found, Method method) {
        for (Method subclassMethod : found) {
            if (subclassMethod.getName().equals(method.getName())
                    && subclassMethod.getParameterTypes()[0] == method.getParameterTypes()[0]) {
                return true;
            }
        }
        return false;
    }

    private static void invoke(Object listener, Method method, Object event) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(listener.getClass().getClassLoader());
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            LOG.error("Listener {}.{} failed on {}", listener.getClass().getName(), method.getName(), event, e.getCause());
        } catch (IllegalAccessException | RuntimeException e) {
            LOG.error("Listener {}.{} cannot take {}", listener.getClass().getName(), method.getName(), event, e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
