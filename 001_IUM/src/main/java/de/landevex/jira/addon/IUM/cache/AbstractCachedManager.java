/*
 * Builds the base for cache holders. The constructor requires a Spring application context,
 * resolves the PropertyCacheEntryAdapter listener from OSGi and then from that context, and only
 * then calls the subclass hook doInit to build its cache. getCacheManager resolves a CacheManager
 * once through getBean, which tries OSGi, the Spring context and the component accessor in turn.
 * If all three give nothing, it creates an in-memory manager, and the result is stored for every
 * later call.
 */
package de.landevex.jira.addon.IUM.cache;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.memory.MemoryCacheManager;
import com.atlassian.jira.component.ComponentAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * Abstract class to define a new CacheManager
 *
 */
public abstract class AbstractCachedManager
{
    private static final Logger LOG = LoggerFactory.getLogger(AbstractCachedManager.class);

    /**
     * Set once in the constructor and never null afterwards; getBean uses it as its second lookup
     * source.
     */
    private ApplicationContext applicationContext;
    /**
     * Null until the first getCacheManager call, which fills it.
     */
    private CacheManager cacheManager;
    /**
     * Protected so that a subclass's doInit can register it as a listener on the cache it creates.
     */
    protected PropertyCacheEntryAdapter propertyCacheEntryAdapter;

    public AbstractCachedManager(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
        if (this.applicationContext == null)
        {
            throw new IllegalStateException("Error, possible  plugin should not start correct");
        }

        propertyCacheEntryAdapter = ComponentAccessor.getOSGiComponentInstanceOfType(PropertyCacheEntryAdapter.class);
        if (propertyCacheEntryAdapter == null)
        {
            propertyCacheEntryAdapter = applicationContext.getBean(PropertyCacheEntryAdapter.class);
        }
        if (propertyCacheEntryAdapter == null)
        {
            throw new IllegalStateException("Error, possible  plugin should not start correct");
        }

        // Runs inside this constructor, so it executes before any subclass field initializer or
        // constructor body. It can rely only on state set above, which is why the adapter is
        // resolved first.
        doInit();
    }

    /**
     * Get Spring application context of plugin
     *
     * @return Spring application context
     */
    private ApplicationContext getApplicationContext()
    {
        if (applicationContext == null)
        {

            throw new IllegalStateException("Plugin does not start correct");
        }
        return applicationContext;
    }

    /**
     * Called from the constructor to set up the cache.
     */
    protected abstract void doInit();

    /**
     * Get bean from OSGi, the Spring application context or the component accessor, in that order.
     *
     * @param beanClazz Class of Bean
     * @param <T>       Bean type;
     * @return Bean, or null if none was found
     */
    private <T> T getBean(Class<T> beanClazz)
    {
        // Each lookup stage that throws or yields null is logged at info level and the next stage
        // is tried.
        try
        {
            T t = ComponentAccessor.getOSGiComponentInstanceOfType(beanClazz);
            if (t != null)
            {
                return t;
            }
        }
        catch (Exception e)
        {
            LOG.info("NoSuchBeanDefinitionException " + e.getMessage(), e);
        }
        try
        {
            T t = getApplicationContext().getBean(beanClazz);

            if (t != null)
            {
                return t;
            }
        }
        catch (NoSuchBeanDefinitionException e)
        {
            LOG.info("NoSuchBeanDefinitionException " + e.getMessage(), e);
        }

        try
        {
            // Last resort: whatever the component accessor returns, including null, is returned
            // directly.
            return ComponentAccessor.getComponent(beanClazz);
        }
        catch (Exception e)
        {
            LOG.info("NoSuchBeanDefinitionException " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Get CacheManager, falling back to an in-memory one.
     *
     * @return CacheManager
     */
    public CacheManager getCacheManager()
    {
        // Once a manager is held, later calls return it without any new lookup.
        if (cacheManager != null)
        {
            return cacheManager;
        }

        cacheManager = getBean(CacheManager.class);

        if (cacheManager != null)
        {
            LOG.info("CacheManager - class " + cacheManager.getClass().getName());
            return cacheManager;
        }
        // Fallback used when every lookup yields nothing, so callers always get a non-null
        // manager.
        cacheManager = new MemoryCacheManager();
        LOG.info("CacheManager- class " + cacheManager.getClass().getName());
        return cacheManager;
    }


}
