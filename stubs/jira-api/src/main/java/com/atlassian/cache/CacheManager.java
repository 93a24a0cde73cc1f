// Stand-in for the host's cache manager (host API).
package com.atlassian.cache;

public interface CacheManager extends CacheFactory {
}
