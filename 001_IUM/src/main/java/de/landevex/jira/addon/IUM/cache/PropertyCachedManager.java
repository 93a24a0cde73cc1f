package de.landevex.jira.addon.IUM.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.config.DAO;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Implementation of a CacheManager to store config values.
 * These values are replicated to all nodes inside the cluster.
 */
@Scanned
@Named("PropertyCachedManager")
public class PropertyCachedManager extends AbstractCachedManager
{
    private final static Logger LOG = LoggerFactory.getLogger(PropertyCachedManager.class);
    private Cache<String, String> cache = null;
    private ClusterManager clusterManager = null;

    @Inject
    public PropertyCachedManager(@ComponentImport ApplicationContext applicationContext, @ComponentImport ClusterManager clusterManager)
    {
        super(applicationContext);
        // The cluster manager is kept only when clustered. Otherwise it stays null and getNodeId
        // reports the fixed "Node".
        if (clusterManager.isClustered())
        {
            this.clusterManager = clusterManager;
        }
    }

    @Override
    protected void doInit()
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Call PropertyCachedManager doInit ");
        }
        // All nodes must build the same cache name to share entries. At most 1000 entries are
        // kept, replicated asynchronously by copy. An entry not read for 30 minutes expires, after
        // which getKeyValue returns null for it.
        cache = getCacheManager().getCache(DAO.class.getName() + ".property2.cache", null,
                new CacheSettingsBuilder().remote().maxEntries(1000).unflushable().replicateAsynchronously().replicateViaCopy().expireAfterAccess(30L, TimeUnit.MINUTES).build());
        // The true flag asks for values in events; onUpdate reads getValue to decide job and
        // license state.
        cache.addListener(propertyCacheEntryAdapter, true);
    }

    /**
     * Remove the registered listener.
     */
    public void cleanup()
    {
        // This removes the same adapter instance that doInit registered.
        cache.removeListener(propertyCacheEntryAdapter);
    }

    /**
     * Get value of cache by key.
     *
     * @param key Key of entry.
     * @return String: value.
     */
    public String getKeyValue(String key)
    {
        // getCache re-runs doInit when no cache is set, so this branch is taken only if doInit
        // still leaves it null.
        if (getCache() == null)
        {
            LOG.info("GET Cache=NULL[" + getNodeId() + "] for key=" + key);
            return null;
        }

        String value = cache.get(key);

        if (LOG.isDebugEnabled())
        {
            LOG.debug("GET Cache[" + cache.getName() + "],Node[" + getNodeId() + "] key=" + key + " value=" + (value != null ? value : "N/A"));
        }
        return value;
    }

    /**
     * Set new value or overwrite a value of an existing key in cache.
     *
     * @param key   Key of entry in cache.
     * @param value New value of entry.
     * @return String: value
     */
    public String setKeyValue(String key, String value)
    {
        if (getCache() == null)
        {
            LOG.info("SET Cache=NULL[" + getNodeId() + "] for key=" + key);
            return null;
        }
        if (LOG.isDebugEnabled())
        {
            LOG.debug("PUT Cache[" + cache.getName() + "],Node[" + getNodeId() + "] key=" + key + " value=" + value);
        }

        cache.put(key, value);
        // The result is read back from the local cache right after the put, before asynchronous
        // replication to other nodes completes.
        return cache.get(key);
    }

    /**
     * Delete a value of existing key in cache.
     *
     * @param key Key of entry in cache.
     */
    public void deleteKey(String key)
    {
        if (getCache() == null)
        {
            LOG.info("DELETE Cache=NULL[" + getNodeId() + "] for key=" + key);
            return;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("DELETE Cache[" + cache.getName() + "][" + getNodeId() + "] key=" + key);
        }
        cache.remove(key);
    }

    /**
     * Get all key/value pairs of cache as map.
     *
     * @return Map of key/value pairs.
     */
    public Map<String, String> getValues()
    {
        Map<String, String> retVal = new HashMap<String, String>();

        if (getCache() == null)
        {
            LOG.info("GET Cache=NULL[" + getNodeId() + "]");
            return retVal;
        }

        // A key can expire between getKeys and get, so a map value may be null.
        for (String key : cache.getKeys()
        )
        {
            String cacheValue = cache.get(key);
            if (LOG.isDebugEnabled())
            {
                LOG.info("GET Cache[" + cache.getName() + "][" + getNodeId() + "]" + (cacheValue == null ? "" : cacheValue));
            }
            retVal.put(key, cacheValue);
        }

        return retVal;
    }

    /**
     * Get current cache, recreating it if it was not set up.
     *
     * @return Cache
     */
    private Cache<String, String> getCache()
    {
        if (cache == null)
        {
            LOG.info("RECREATE Cache=NULL[" + getNodeId() + "]");
            // Re-running doInit also registers the listener again on the new cache.
            doInit();
        }
        return cache;
    }

    /**
     * Delete all keys of cache global in cluster.
     */
    public boolean deleteValues()
    {
        if (getCache() == null)
        {
            LOG.info("DELETE Cache=NULL[" + getNodeId() + "]");
            return false;
        }

        // The cache is remote, so the removal is replicated to the other nodes as well.
        cache.removeAll();
        return true;
    }

    /**
     * Get node Id of current node.
     *
     * @return String: node id
     */
    private String getNodeId()
    {
        if (clusterManager == null)
        {
            return "Node"; // Fixed id when not clustered
        }
        return clusterManager.getNodeId();
    }
}
