// Stand-in for the host's cache (host API).
package com.atlassian.cache;

import java.util.Collection;

public interface Cache<K, V> {

    V get(K key);

    String getName();

    Collection<K> getKeys();

    void addListener(CacheEntryListener<K, V> listener, boolean includeValues);

    void put(K key, V value);

    void remove(K key);

    void removeAll();

    void removeListener(CacheEntryListener<K, V> listener);
}
