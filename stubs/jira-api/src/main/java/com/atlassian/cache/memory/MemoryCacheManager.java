// Stand-in for the host's in-memory cache manager (host API).
package com.atlassian.cache.memory;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheEntryEvent;
import com.atlassian.cache.CacheEntryListener;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Caches held in this JVM, one per name, with the expiry and size limit of their settings. */
public class MemoryCacheManager implements CacheManager {

    private final Map<String, MemoryCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader) {
        return getCache(name, loader, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>(n, loader, settings));
    }

    private static final class Entry<V> {
        final V value;
        final long written;
        volatile long read;

        Entry(V value, long now) {
            this.value = value;
            this.written = now;
            this.read = now;
        }
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {
        private final String name;
        private final CacheLoader<K, V> loader;
        private final Long expireAfterAccess;
        private final Long expireAfterWrite;
        private final Integer maxEntries;
        private final Map<K, Entry<V>> entries = new LinkedHashMap<>();
        private final Map<CacheEntryListener<K, V>, Boolean> listeners = new ConcurrentHashMap<>();
        /** Entries dropped by expiry or the size limit, told to the listeners once the lock is released. */
        private final Map<K, V> evicted = new LinkedHashMap<>();

        MemoryCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
            this.name = name;
            this.loader = loader;
            this.expireAfterAccess = settings == null ? null : settings.getExpireAfterAccess();
            this.expireAfterWrite = settings == null ? null : settings.getExpireAfterWrite();
            this.maxEntries = settings == null ? null : settings.getMaxEntries();
        }

        @Override
        public V get(K key) {
            V value;
            boolean loaded = false;
            synchronized (this) {
                Entry<V> entry = live(key);
                if (entry != null) {
                    entry.read = System.currentTimeMillis();
                    value = entry.value;
                } else {
                    value = loader == null ? null : loader.load(key);
                    if (value != null) {
                        store(key, value);
                        loaded = true;
                    }
                }
            }
            fireEvicted();
            if (loaded) {
                fire(key, null, value, EventKind.ADD);
            }
            return value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Collection<K> getKeys() {
            List<K> keys = new ArrayList<>();
            synchronized (this) {
                for (K key : new ArrayList<>(entries.keySet())) {
                    if (live(key) != null) {
                        keys.add(key);
                    }
                }
            }
            fireEvicted();
            return keys;
        }

        @Override
        public void addListener(CacheEntryListener<K, V> listener, boolean includeValues) {
            listeners.put(listener, includeValues);
        }

        @Override
        public void put(K key, V value) {
            Entry<V> old;
            synchronized (this) {
                old = live(key);
                store(key, value);
            }
            fireEvicted();
            fire(key, old == null ? null : old.value, value, old == null ? EventKind.ADD : EventKind.UPDATE);
        }

        @Override
        public void remove(K key) {
            Entry<V> old;
            synchronized (this) {
                old = live(key);
                entries.remove(key);
            }
            fireEvicted();
            if (old != null) {
                fire(key, old.value, null, EventKind.REMOVE);
            }
        }

        @Override
        public void removeAll() {
            Map<K, Entry<V>> old;
            synchronized (this) {
                old = new LinkedHashMap<>(entries);
                entries.clear();
            }
            old.forEach((key, entry) -> fire(key, entry.value, null, EventKind.REMOVE));
        }

        @Override
        public void removeListener(CacheEntryListener<K, V> listener) {
            listeners.remove(listener);
        }

        /** The entry of a key if it has not expired; an expired one is dropped. Caller holds the lock. */
        private Entry<V> live(K key) {
            Entry<V> entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            long now = System.currentTimeMillis();
            if ((expireAfterWrite != null && now - entry.written >= expireAfterWrite)
                    || (expireAfterAccess != null && now - entry.read >= expireAfterAccess)) {
                entries.remove(key);
                evicted.put(key, entry.value);
                return null;
            }
            return entry;
        }

        /** Stores a value, evicting the oldest entries over the size limit. Caller holds the lock. */
        private void store(K key, V value) {
            entries.remove(key);
            entries.put(key, new Entry<>(value, System.currentTimeMillis()));
            if (maxEntries != null) {
                Iterator<K> oldest = entries.keySet().iterator();
                // Eviction follows write order only: a read updates the read time but does not
                // move the entry, so an entry just read can still be dropped first. The library's
                // in-memory caches take recent use into account.
                while (entries.size() > maxEntries && oldest.hasNext()) {
                    K dropped = oldest.next();
                    evicted.put(dropped, entries.get(dropped).value);
                    oldest.remove();
                }
            }
        }

        private void fireEvicted() {
            Map<K, V> dropped;
            synchronized (this) {
                if (evicted.isEmpty()) {
                    return;
                }
                dropped = new LinkedHashMap<>(evicted);
                evicted.clear();
            }
            dropped.forEach((key, value) -> fire(key, value, null, EventKind.EVICT));
        }

        private void fire(K key, V oldValue, V value, EventKind kind) {
            listeners.forEach((listener, includeValues) -> {
                CacheEntryEvent<K, V> event = new Event<>(key, includeValues ? oldValue : null,
                        includeValues ? value : null);
                switch (kind) {
                    case ADD:
                        listener.onAdd(event);
                        break;
                    case UPDATE:
                        listener.onUpdate(event);
                        break;
                    case EVICT:
                        listener.onEvict(event);
                        break;
                    default:
                        listener.onRemove(event);
                }
            });
        }
    }

    private enum EventKind { ADD, UPDATE, REMOVE, EVICT }

    private static final class Event<K, V> implements CacheEntryEvent<K, V> {
        private final K key;
        private final V oldValue;
        private final V value;

        Event(K key, V oldValue, V value) {
            this.key = key;
            this.oldValue = oldValue;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getOldValue() {
            return oldValue;
        }

        @Override
        public V getValue() {
            return value;
        }
    }
}
