// Stand-in for the host's component container (host API).
package com.atlassian.jira.component.pico;

import com.atlassian.jira.component.ComponentAccessor;
import java.lang.reflect.Constructor;

/** Registers components at run time: builds an implementation from registered components. */
public class ComponentManager {

    private static final ComponentManager INSTANCE = new ComponentManager();

    public static ComponentManager getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the implementation through its public constructor with the most parameters, each
     * parameter taken from {@link ComponentAccessor}, and registers it under the type.
     */
    public <T> void registerComponent(Class<T> type, Class<? extends T> implementation) {
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : implementation.getConstructors()) {
            if (chosen == null || constructor.getParameterCount() > chosen.getParameterCount()) {
                chosen = constructor;
            }
        }
        if (chosen == null) {
            throw new IllegalArgumentException("no public constructor in " + implementation.getName());
        }
        Class<?>[] parameterTypes = chosen.getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            arguments[i] = ComponentAccessor.getComponent(parameterTypes[i]);
            if (arguments[i] == null) {
                throw new IllegalStateException("no component " + parameterTypes[i].getName()
                        + " for " + implementation.getName());
            }
        }
        try {
            ComponentAccessor.register(type, type.cast(chosen.newInstance(arguments)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + implementation.getName() + ": " + e, e);
        }
    }
}
