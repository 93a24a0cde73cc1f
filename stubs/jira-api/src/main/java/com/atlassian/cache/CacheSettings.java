// Stand-in for the host's cache settings (host API).
package com.atlassian.cache;

public interface CacheSettings {

    /** Milliseconds after the last read before an entry expires, or null. */
    Long getExpireAfterAccess();

    /** Milliseconds after the last write before an entry expires, or null. */
    Long getExpireAfterWrite();

    /** The most entries the cache holds, or null for no limit. */
    Integer getMaxEntries();
}
