// Stand-in for the host's cache entry event (host API).
package com.atlassian.cache;

public interface CacheEntryEvent<K, V> {

    K getKey();

    V getOldValue();

    V getValue();
}
