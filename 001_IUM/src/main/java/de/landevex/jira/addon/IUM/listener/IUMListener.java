/*
 * Starts the plugin's seven job services once Spring has injected them and switches the
 * PLUGIN_ENABLED flag. It also writes on/off settings to the replicated property cache for the
 * other nodes. The working settings are read through DAO only at startup. The publish methods only
 * write to the cache and start or stop no job on this node.
 */
package de.landevex.jira.addon.IUM.listener;

import de.landevex.jira.addon.IUM.cache.PropertyCachedManager;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.job.JobClusterService;
import de.landevex.jira.addon.IUM.job.JobDailyEventService;
import de.landevex.jira.addon.IUM.job.JobDailyService;
import de.landevex.jira.addon.IUM.job.JobLicenseService;
import de.landevex.jira.addon.IUM.job.JobMembershipService;
import de.landevex.jira.addon.IUM.job.JobSyncService;
import de.landevex.jira.addon.IUM.job.JobWatchService;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Lifecycle of the plugin. At start it schedules the jobs: the removal, sync, group-level and
 * daily jobs when their working setting is "on", the side-licence expiry, seat-capping and
 * membership jobs always. PLUGIN_ENABLED is true while the plugin runs; the filters let every
 * request pass while it is false. The publish methods hand a changed setting to the other
 * cluster nodes through the replicated property cache, whose PropertyCacheEntryAdapter reacts to
 * "workingJob" and "sideLicense".
 */
@Named("iumListener")
public class IUMListener implements InitializingBean, DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(IUMListener.class);

    /**
     * volatile so that request threads see at once a change made by the startup or shutdown
     * thread.
     */
    public static volatile boolean PLUGIN_ENABLED = false;

    private final PropertyCachedManager propertyCachedManager;
    private final JobClusterService jobClusterService;
    private final JobSyncService jobSyncService;
    private final JobWatchService jobWatchService;
    private final JobDailyService jobDailyService;
    private final JobDailyEventService jobDailyEventService;
    private final JobLicenseService jobLicenseService;
    private final JobMembershipService jobMembershipService;

    @Inject
    public IUMListener(PropertyCachedManager propertyCachedManager,
                       JobClusterService jobClusterService,
                       JobSyncService jobSyncService,
                       JobWatchService jobWatchService,
                       JobDailyService jobDailyService,
                       JobDailyEventService jobDailyEventService,
                       JobLicenseService jobLicenseService,
                       JobMembershipService jobMembershipService) {
        this.propertyCachedManager = propertyCachedManager;
        this.jobClusterService = jobClusterService;
        this.jobSyncService = jobSyncService;
        this.jobWatchService = jobWatchService;
        this.jobDailyService = jobDailyService;
        this.jobDailyEventService = jobDailyEventService;
        this.jobLicenseService = jobLicenseService;
        this.jobMembershipService = jobMembershipService;
    }

    @Override
    public void afterPropertiesSet() {
        LOG.info("IUMListener plugin started");
        try {
            // isOn treats null, or any text other than "on" in any letter case, as off, so a
            // missing setting leaves the job unscheduled.
            if (isOn(DAO.getWorkingJob())) {
                jobClusterService.start();
            }
            if (isOn(DAO.getSyncWorkingJob())) {
                jobSyncService.start();
            }
            if (isOn(DAO.getWatcherJob())) {
                jobWatchService.start();
            }
            if (isOn(DAO.getValue(DAO.WORKING_DAILY_JOB))) {
                jobDailyService.start();
            }
            // These three start every time, after the switchable jobs.
            jobDailyEventService.start();
            jobLicenseService.start();
            jobMembershipService.start();
        } catch (Exception e) {
            // One try covers every start, so an exception from one service skips all starts after
            // it; the flag below is still set.
            LOG.error("Exception while starting the jobs: " + e.getMessage(), e);
        }
        // Set after scheduling whether or not it worked, so requests stop passing the filters
        // unchecked even when jobs failed to start.
        PLUGIN_ENABLED = true;
    }

    @Override
    public void destroy() {
        // Cleared first, so requests that arrive during shutdown pass the filters again; no job is
        // unscheduled here.
        PLUGIN_ENABLED = false;
        LOG.info("IUMListener plugin stopped");
    }

    public void publishChangeSideLicense() {
        // Publishes the side-licence value as DAO holds it now, so it must be saved before this
        // call.
        publish(DAO.SIDE_LICENSE, DAO.getSideLicense());
    }

    public void publishJobNotification(boolean started) {
        // The boolean becomes "on" or "off", the same words isOn checks at startup.
        publish(DAO.WORKING_JOB, started ? "on" : "off");
    }

    public void publishSyncJobNotification(boolean started) {
        publish(DAO.WORKING_SYNC_JOB, started ? "on" : "off");
    }

    public void publishWatcherNotification(boolean started) {
        publish(DAO.WATCHER_JOB, started ? "on" : "off");
    }

    private void publish(String key, String value) {
        try {
            // A failure is logged and swallowed, so the caller gets no sign that the other nodes
            // were not told.
            propertyCachedManager.setKeyValue(key, value);
        } catch (Exception e) {
            LOG.error("Exception while publishing " + key + ": " + e.getMessage(), e);
        }
    }

    private static boolean isOn(String value) {
        return "on".equalsIgnoreCase(value);
    }
}
