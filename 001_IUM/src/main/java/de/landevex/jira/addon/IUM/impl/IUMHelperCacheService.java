/*
 * Records, per user name, when that user was marked for automatic removal, in one shared instance
 * holding a Guava cache keyed by the lower-cased name, with the mark time in epoch milliseconds.
 * Adding, removing and checking act only while DAO.getAutoConnectAsBool() is true. When the flag
 * is off, adds and removals are skipped and checks answer false, while listing and clearing still
 * run. Each entry disappears ten minutes after it was written, so a mark lapses on its own unless
 * the user is added again.
 */
package de.landevex.jira.addon.IUM.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.landevex.jira.addon.IUM.config.DAO;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMHelperCacheService {
	private static final Logger LOG = LoggerFactory.getLogger(IUMHelperCacheService.class);

	public static final long USERCACHE_DURATION = 10L;
	public static final long DURATION = 30L;
	public static final long REMOVAL_DURATION = 10L;

	/**
	 * Built by the field initializer when getInstance first creates the object. It holds at most
	 * 10000 entries, and beyond that Guava evicts some.
	 */
	private Cache<String, Long> iumRemoval4UserCache= initIUMRemoval4UserCache();
	private static IUMHelperCacheService _cache;

	private IUMHelperCacheService() {
	}

	public static IUMHelperCacheService getInstance() {
		if (_cache == null) {
			_cache = new IUMHelperCacheService();
		}
		return _cache;
	}

	private Cache<String, Long> initIUMRemoval4UserCache() {
		return CacheBuilder
			.newBuilder()
			.maximumSize(10000)
			.expireAfterWrite(USERCACHE_DURATION, TimeUnit.MINUTES)
			.build();
	}

	/**
	 * Replaces the cache with one using a new expiry and copies the current entries into it.
	 * putAll counts as a write, so each copied entry starts a full new expiry window while its
	 * stored mark time stays unchanged.
	 */
	private void rebuildIUMRemoval4UserCache(final long minutes) {
		Cache<String, Long> newIUMRemoval4UserCache= CacheBuilder
            .newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(minutes, TimeUnit.MINUTES)
            .build();

		newIUMRemoval4UserCache.putAll(iumRemoval4UserCache.asMap());

		iumRemoval4UserCache= newIUMRemoval4UserCache;
		LOG.info("IUMRemoval4UserCache set at "+minutes+" minutes ");
	}

	public void addUserToRemovalCache(String userName) {
		if (DAO.getAutoConnectAsBool()) {
			// Lower-casing the key lets later lookups match regardless of case. Adding a user
			// again overwrites the time and restarts expiry.
			iumRemoval4UserCache.put(userName.toLowerCase(), System.currentTimeMillis());
		}

	}

	public void removeUserFromRemovalCache(String userName) {
		if (DAO.getAutoConnectAsBool()) {
			iumRemoval4UserCache.invalidate(userName.toLowerCase());
		}
	}

	public Map<String, Long> getUsersFromRemovalCache() {
		Map<String, Long> retVal= new HashMap<>();

		long currentTime= System.currentTimeMillis();
		Set<Entry<String, Long>> entries= iumRemoval4UserCache.asMap().entrySet();

		// seconds elapsed since each user was added
		for (Entry<String, Long> entry : entries) {
			// Integer division truncates: a user marked at 1,000,000 ms and read at 1,045,900 ms
			// gives 45 seconds.
			retVal.put(entry.getKey(), (currentTime - (entry.getValue()!=null ? entry.getValue() : 0 ))/1000);
		}
		return retVal;
	}

	public boolean hasUserAutomaticRemovalStatus(String userName) {
		if (DAO.getAutoConnectAsBool()) {
			return iumRemoval4UserCache.getIfPresent(userName.toLowerCase()) != null;
		}
		return false;
	}

	public boolean removeAllCache() {
		try {
			iumRemoval4UserCache.invalidateAll();
		} catch (Exception e) {
			LOG.error("Exception "+e.getMessage(), e);
			return false;
		}
		return true;
	}
}
