/*
 * Provides a shared string-to-string cache whose entries expire two minutes after their last
 * write. Misses read as "" through a loader. getAndRemove gives one-time retrieval by reading a
 * key and then evicting it.
 */
package de.landevex.jira.addon.IUM.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Short-lived shared cache whose entries expire two minutes after being written.
 *
 */

@Component
public class SharedCacheService {

    private static final Logger LOG = LoggerFactory.getLogger(SharedCacheService.class);
    private static final String PLUGIN_STORAGE_KEY = "de.landevex.jira.addons.usermanager";

    @ComponentImport
    private CacheFactory cacheFactory;

    private Cache<String, String> sharedCache;

    @Inject
    public SharedCacheService(CacheFactory cacheFactory) {
        this.cacheFactory = cacheFactory;
        
        CacheLoader<String, String> loader = new CacheLoader<String, String>() {
            @Nonnull
            @Override
            public String load(@Nonnull String key) {
                // Because the loader returns "" for every key, get yields "" for an absent or
                // expired key instead of null.
                return "";
            }
          };
          CacheSettings settings = new CacheSettingsBuilder().expireAfterWrite(2, TimeUnit.MINUTES).build();
          this.sharedCache = this.cacheFactory.getCache(SharedCacheService.class.getName() + ".saml", loader, settings);
        
    }


    public String get( String key) {
        return sharedCache.get(key);
    }


    public void put(String key, String value) {
        sharedCache.put(key, value);
    }


    /**
     * Reading and removing are two separate calls. For an absent key, get loads "" and the
     * following remove drops that loaded entry again.
     */
    public String getAndRemove(String key ) {
      String value = sharedCache.get(key);
      sharedCache.remove(key);
      return value;
    }

  

}
