// Stand-in for the host's CacheManager: the in-memory caches of this JVM.
package standin.host.cache;

import com.atlassian.cache.memory.MemoryCacheManager;
import standin.host.HostComponent;

/** The host's shared cache manager; the caches themselves are those of MemoryCacheManager. */
@HostComponent
public class HostCacheManager extends MemoryCacheManager {
}
