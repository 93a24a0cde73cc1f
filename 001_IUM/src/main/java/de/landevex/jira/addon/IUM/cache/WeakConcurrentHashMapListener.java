/*
 * Callback contract that receives the key and value when an entry is added and when one is
 * removed.
 */
package de.landevex.jira.addon.IUM.cache;

public interface WeakConcurrentHashMapListener<K, V>
{
    void notifyOnAdd(K key, V value);

    void notifyOnRemoval(K key, V value);
}
