// Stand-in for the host's cache settings builder (host API).
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private Long expireAfterAccess;
    private Long expireAfterWrite;
    private Integer maxEntries;

    public CacheSettings build() {
        final Long access = expireAfterAccess;
        final Long write = expireAfterWrite;
        final Integer max = maxEntries;
        return new CacheSettings() {
            @Override
            public Long getExpireAfterAccess() {
                return access;
            }

            @Override
            public Long getExpireAfterWrite() {
                return write;
            }

            @Override
            public Integer getMaxEntries() {
                return max;
            }
        };
    }

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccess = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        expireAfterWrite = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    /** Cluster replication does not apply to a single node: kept for the call chain. */
    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateAsynchronously() {
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        return this;
    }

    /**
     * This stub keeps no flag here, so build() carries no flushable setting; the library's builder
     * records it in the settings it builds.
     */
    public CacheSettingsBuilder unflushable() {
        return this;
    }
}
