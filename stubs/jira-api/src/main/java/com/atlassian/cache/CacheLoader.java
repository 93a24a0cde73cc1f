// Stand-in for the host's cache loader (host API).
package com.atlassian.cache;

public interface CacheLoader<K, V> {

    V load(K key);
}
