// Stand-in for com.atlassian.sal.api.component.ComponentLocator (host API).
package com.atlassian.sal.api.component;

/** Static look-up of host components; the host sets the locator that answers. */
public abstract class ComponentLocator {
    private static volatile ComponentLocator componentLocator;

    public static void setComponentLocator(ComponentLocator locator) {
        componentLocator = locator;
    }

    /** The component of this type, or null when no locator is set or it has none. */
    public static <T> T getComponent(Class<T> type) {
        final ComponentLocator locator = componentLocator;
        return locator == null ? null : locator.getComponentInternal(type);
    }

    protected abstract <T> T getComponentInternal(Class<T> type);
}
