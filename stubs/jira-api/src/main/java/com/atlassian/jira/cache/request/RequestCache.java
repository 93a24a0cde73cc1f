// Stand-in for the host's request-scoped cache (host API).
package com.atlassian.jira.cache.request;

import java.util.function.Supplier;

public interface RequestCache<K, V> {

    V get(K key);

    V get(K key, Supplier<V> supplier);

    void remove(K key);
}
