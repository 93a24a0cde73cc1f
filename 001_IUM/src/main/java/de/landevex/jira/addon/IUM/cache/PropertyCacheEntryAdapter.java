/*
 * Reacts to changes in a string-keyed cache, and only updates do real work. An update of key
 * "workingJob" (any letter case) with value "on" restarts the injected JobService by stopping it
 * if it is running and then starting it. Any other value only stops it if it is running. An update
 * of key "sideLicense" passes the new value to ConditionEvaluatorImpl's static setter. Add, evict
 * and remove events are only logged at debug level. Exceptions from the job service or the setter
 * are logged instead of being thrown out of onUpdate.
 */
package de.landevex.jira.addon.IUM.cache;

import com.atlassian.cache.CacheEntryEvent;
import com.atlassian.cache.CacheEntryListener;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.job.JobService;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener for cache events of the property cache.
 * Reacts to updates of "workingJob" (start/stop the job service) and "sideLicense".
 */
@Scanned
@Named("propertyCacheEntryAdapter")
public class PropertyCacheEntryAdapter implements CacheEntryListener<String, String>
{
    private final static Logger LOG = LoggerFactory.getLogger(PropertyCachedManager.class);

    /**
     * Injected through the constructor; it is the only collaborator and is driven from onUpdate.
     */
    private final JobService jobService;

    @Inject
    public PropertyCacheEntryAdapter(JobService jobService)
    {
        this.jobService = jobService;
    }

    /**
     * Only logs, so the first put of "workingJob" or "sideLicense" changes nothing; only a later
     * overwrite of an existing entry acts.
     */
    @Override
    public void onAdd(@Nonnull CacheEntryEvent<String, String> cacheEntryEvent)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("CacheEntryEvent onAdd " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
        }
    }

    @Override
    public void onEvict(@Nonnull CacheEntryEvent<String, String> cacheEntryEvent)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("CacheEntryEvent onEvict " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
        }

    }

    @Override
    public void onRemove(@Nonnull CacheEntryEvent<String, String> cacheEntryEvent)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("CacheEntryEvent onRemove " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
        }

    }

    @Override
    public void onUpdate(@Nonnull CacheEntryEvent<String, String> cacheEntryEvent)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("CacheEntryEvent onUpdate " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
        }

        // Key comparison ignores case, so "WorkingJob" and "WORKINGJOB" both match.
        if (cacheEntryEvent.getKey().equalsIgnoreCase("workingJob"))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("[PropertyCacheEntryAdapter] receive workingJob= [" + cacheEntryEvent.getKey() + "] value=" + cacheEntryEvent.getValue());
            }
            String workingJob = cacheEntryEvent.getValue();
            try
            {
                // The comparison is null-safe. A value of "ON" or "On" takes the start path, while
                // "off" or null takes the stop path.
                if ("on".equalsIgnoreCase(workingJob))
                {
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("[PropertyCacheEntryAdapter] receive workingJob=ON isWorking=" + jobService.isWorking());

                    }
                    // Stopping first means an "on" update while the job already runs restarts it
                    // rather than starting it twice.
                    if (jobService.isWorking())
                    {
                        LOG.info("[PropertyCacheEntryAdapter] Stop JobService " + new Date());
                        jobService.stop();
                    }
                    LOG.warn("[PropertyCacheEntryAdapter] Start JobService " + new Date());
                    jobService.start();
                }
                else
                {
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("[PropertyCacheEntryAdapter] receive workingJob=OFF isWorking=" + jobService.isWorking());

                    }
                    // Stops only when the service is running, so repeated "off" updates leave a
                    // stopped service untouched.
                    if (jobService.isWorking())
                    {
                        LOG.info("[PropertyCacheEntryAdapter] Stop JobService " + new Date());
                        jobService.stop();
                    }
                }
            }
            catch (Exception ex)
            {
                LOG.error("Exception " + ex.getMessage(), ex);
            }
        }

        // Checked separately rather than as an else branch, but one key can never equal both
        // names, so at most one branch runs per event.
        if (cacheEntryEvent.getKey().equalsIgnoreCase("sideLicense"))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("[PropertyCacheEntryAdapter] receive sideLicense= [" + cacheEntryEvent.getKey() + "] value=" + cacheEntryEvent.getValue());
            }
            String sideLicense = cacheEntryEvent.getValue();
            try
            {
                // The setter is static, so the new value is shared by every user of
                // ConditionEvaluatorImpl on this node.
                ConditionEvaluatorImpl.setSideLicense(sideLicense);
                LOG.warn("[PropertyCacheEntryAdapter] update sideLicense " + new Date());
            }
            catch (Exception ex)
            {
                LOG.error("Exception " + ex.getMessage(), ex);
            }
        }

    }
}
