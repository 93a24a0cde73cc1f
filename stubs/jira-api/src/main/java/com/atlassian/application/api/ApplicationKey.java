// Stand-in for the host's application key (host API).
package com.atlassian.application.api;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** An application key; one instance per value, so == and equals agree. */
public final class ApplicationKey {

    private static final Map<String, ApplicationKey> KEYS = new ConcurrentHashMap<>();

    private final String value;

    private ApplicationKey(String value) {
        this.value = value;
    }

    public static ApplicationKey valueOf(String value) {
        Objects.requireNonNull(value, "value");
        return KEYS.computeIfAbsent(value, ApplicationKey::new);
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationKey && value.equals(((ApplicationKey) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
