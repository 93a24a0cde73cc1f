/*
 * Turns the plugin's stored settings into one JobData per job type. Each public create method
 * first picks a schedule: cron-or-interval through createJobData, a fixed minute interval, or the
 * fake immediate schedule. One add*Parameters helper then fills the parameter map the job
 * receives. Settings are read from DAO when the method is called, so a job sees changed settings
 * only once its JobData is built again.
 */
package de.landevex.jira.addon.IUM.job;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.utils.Constants;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the JobData of each job from its DAO settings. Repeat intervals in the settings are hours
 * unless noted, starting values are hours of the day, durations are minutes. The fake variants
 * are the debug schedules of the /start endpoints: first run at once, then every
 * Constants.DELAYED ms.
 */
public final class JobDataUtils {

    /** current_user of scheduled runs, as the run-now endpoints name a run without a user. */
    public static final String SCHEDULER_USER = "IUMPlugin";

    /**
     * One hour and one minute in milliseconds, 3,600,000 and 60,000; every interval handed to
     * JobData here is a multiple of one of them.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private JobDataUtils() {
    }

    // ############ removal of inactive users (CleanJob, IUMClusterJob)

    public static JobData createIUMJobData() {
        // When the stored repeat interval is not a positive number, the interval falls back to one
        // hour.
        JobData jobData = createJobData(Constants.CRON_REMOVAL, DAO.getRemovalCronExpression(),
                hours(DAO.getRepeatInterval(), 1), DAO.getStartingFrom());
        // The stored inactivity duration is in minutes and becomes milliseconds, so 30 is handed
        // over as 1,800,000.
        addClusterParameters(jobData, minutes(DAO.getRemovalInactivityDuration()));
        return jobData;
    }

    /**
     * Uses the fixed INACTIVITY_MINUTE instead of the stored duration, so a debug run judges users
     * by that constant and not by the configured value.
     */
    public static JobData createFakeIUMJobData() {
        JobData jobData = createFakeJobData();
        addClusterParameters(jobData, Constants.INACTIVITY_MINUTE);
        return jobData;
    }

    // ############ group sync (SyncJob, IUMSyncJob)

    public static JobData createIUMSyncJobData() {
        // Unlike the removal job, the sync interval falls back to 24 hours.
        JobData jobData = createJobData(Constants.CRON_SYNC, DAO.getSyncCronExpression(),
                hours(DAO.getSyncRepeatInterval(), 24), DAO.getSyncStartingFrom());
        addSyncParameters(jobData, minutes(DAO.getInactivityDuration()));
        return jobData;
    }

    public static JobData createFakeIUMSyncJobData() {
        JobData jobData = createFakeJobData();
        addSyncParameters(jobData, Constants.INACTIVITY_MINUTE);
        return jobData;
    }

    // ############ daily cleanup (DailyJob, IUMDailyJob)

    public static JobData createIUMDailyJobData() {
        JobData jobData = createDailyJobData();
        addDailyParameters(jobData);
        return jobData;
    }

    public static JobData createFakeIUMDailyJobData() {
        JobData jobData = createFakeJobData();
        addDailyParameters(jobData);
        return jobData;
    }

    // ############ side-licence expiry alert (IUMDailyEventJob)

    public static JobData createIUMDailyEventJobData() {
        JobData jobData = createDailyJobData();
        addDailyEventParameters(jobData);
        return jobData;
    }

    public static JobData createFakeIUMDailyEventJobData() {
        JobData jobData = createFakeJobData();
        addDailyEventParameters(jobData);
        return jobData;
    }

    // ############ shared-seat capping (LicenseJob, IUMLicenseJob); interval in minutes

    public static JobData createIUMLicenseJobData() {
        // The stored value is in minutes, so 15 gives 900,000 ms; anything that comes out as 0 or
        // less falls back to one hour on the next line.
        long interval = ParseUtil.safeParseInt(DAO.getSyncLicenseInterval(), 0) * MINUTE;
        JobData jobData = new JobData(interval > 0 ? interval : HOUR, 0, null);
        // The seat-capping job is handed the daily job's settings as its parameters, not its own
        // interval.
        addDailyParameters(jobData);
        return jobData;
    }

    public static JobData createFakeIUMLicenseJobData() {
        JobData jobData = createFakeJobData();
        addDailyParameters(jobData);
        return jobData;
    }

    // ############ membership enforcement (MembershipJob, IUMMembershipJob); interval in minutes

    public static JobData createIUMMembershipJobData() {
        // Fixed schedule with no stored setting: every MEMBERSHIP_REPEAT_INTERVAL minutes,
        // starting hour 0, no cron.
        JobData jobData = new JobData(Constants.MEMBERSHIP_REPEAT_INTERVAL * MINUTE, 0, null);
        addMembershipParameters(jobData);
        return jobData;
    }

    public static JobData createFakeIUMMembershipJobData() {
        JobData jobData = createFakeJobData();
        addMembershipParameters(jobData);
        return jobData;
    }

    // ############ group-level removal (LevelJob, IUMWatcherJob); interval in minutes, at least
    // DEFAULT_WATCHER_JOB_MIN_INTERVAL

    public static JobData createIUMWatcherJobData() {
        // Stored minutes below the minimum, including 0 or a negative number, are raised to
        // DEFAULT_WATCHER_JOB_MIN_INTERVAL.
        long interval = Math.max(ParseUtil.safeParseInt(DAO.getValue(DAO.WATCHER_REPEAT_INTERVAL), 0),
                Constants.DEFAULT_WATCHER_JOB_MIN_INTERVAL);
        JobData jobData = new JobData(interval * MINUTE, 0, null);
        addWatcherParameters(jobData);
        return jobData;
    }

    // ############ PRIVATE

    /**
     * The cron expression counts only when cron is enabled for the job and one is set.
     */
    private static JobData createJobData(boolean cronEnabled, String cronExpression, long repeatInterval, String startingFrom) {
        // Trimming keeps surrounding spaces out of the expression; cron disabled, or a blank or
        // null expression, yields null, so the interval schedule applies.
        String cron = cronEnabled && StringUtils.isNotBlank(cronExpression) ? cronExpression.trim() : null;
        // An hour outside 0 to 23, such as 24 or -1, becomes 0, so the starting hour is always a
        // valid hour of the day.
        int hour = ParseUtil.safeParseInt(startingFrom, 0);
        return new JobData(repeatInterval, hour >= 0 && hour < 24 ? hour : 0, cron);
    }

    /**
     * Shared by the daily cleanup and the expiry alert, so both follow the same daily cron,
     * interval (24 hours by default) and starting hour.
     */
    private static JobData createDailyJobData() {
        return createJobData(Constants.CRON_DAILY, DAO.getDailyCronExpression(),
                hours(DAO.getDailyRepeatInterval(), 24), DAO.getDailyStartingFrom());
    }

    private static JobData createFakeJobData() {
        // start_immediate is the only parameter set here; each caller then adds its job's own
        // parameters to the same map.
        JobData jobData = new JobData(Constants.DELAYED, 0, null);
        jobData.getParameters().put("start_immediate", Boolean.TRUE);
        return jobData;
    }

    private static long hours(String value, int defaultHours) {
        // A value that comes out as 0 or below is also replaced by defaultHours: hours("0", 24)
        // gives 24 × 3,600,000 = 86,400,000 ms, while "6" gives 21,600,000 ms.
        int hours = ParseUtil.safeParseInt(value, defaultHours);
        return (hours > 0 ? hours : defaultHours) * HOUR;
    }

    private static long minutes(String value) {
        // The parsed minutes are multiplied as they stand, so 45 becomes 2,700,000 ms.
        return ParseUtil.safeParseLong(value) * MINUTE;
    }

    /**
     * The removal job runs on every node, because it also invalidates the node's own sessions.
     */
    private static void addClusterParameters(JobData jobData, long inactivityInterval) {
        jobData.getParameters().put("enable_groups", DAO.getIUMGroups());
        jobData.getParameters().put("disable_groups", DAO.getIUMGroupsDisabled());
        jobData.getParameters().put("inactivity_interval", inactivityInterval);
        jobData.getParameters().put("run_once_per_cluster", Boolean.FALSE);
        jobData.getParameters().put("current_user", SCHEDULER_USER);
    }

    private static void addSyncParameters(JobData jobData, long inactivityInterval) {
        jobData.getParameters().put("source_software_groups", DAO.getSyncSoftwareSrcGroups());
        jobData.getParameters().put("target_software_group", DAO.getSyncSoftwareTargetGroups());
        jobData.getParameters().put("source_sdesk_groups", DAO.getSyncSDeskSrcGroups());
        jobData.getParameters().put("target_sdesk_group", DAO.getSyncSDeskTargetGroups());
        // Same key as the removal job's, but here the value is in milliseconds from the sync
        // inactivity setting, not the removal one.
        jobData.getParameters().put("inactivity_interval", inactivityInterval);
        jobData.getParameters().put("run_once_per_cluster", Boolean.TRUE);
        jobData.getParameters().put("current_user", SCHEDULER_USER);
    }

    private static void addDailyParameters(JobData jobData) {
        // The daily settings go in as the raw stored values, not turned into milliseconds like the
        // schedule interval.
        jobData.getParameters().put("daily_repeat_interval", DAO.getDailyRepeatInterval());
        jobData.getParameters().put("daily_starting_from", DAO.getDailyStartingFrom());
        jobData.getParameters().put("run_once_per_cluster", Boolean.TRUE);
        jobData.getParameters().put("current_user", SCHEDULER_USER);
    }

    private static void addDailyEventParameters(JobData jobData) {
        // Reuses the daily parameters and adds one key, so the expiry alert receives everything
        // the daily job does, plus daily_event_from.
        addDailyParameters(jobData);
        jobData.getParameters().put("daily_event_from", "10");
    }

    private static void addMembershipParameters(JobData jobData) {
        // Stored as text, while createIUMMembershipJobData uses the same constant as minutes for
        // the schedule.
        jobData.getParameters().put("membership_repeat_interval", String.valueOf(Constants.MEMBERSHIP_REPEAT_INTERVAL));
        jobData.getParameters().put("run_once_per_cluster", Boolean.TRUE);
        jobData.getParameters().put("current_user", SCHEDULER_USER);
    }

    private static void addWatcherParameters(JobData jobData) {
        jobData.getParameters().put("enable_groups", DAO.getIUMGroups());
        jobData.getParameters().put("disable_groups", DAO.getIUMGroupsDisabled());
        // The watcher's own inactivity duration, turned from minutes into milliseconds like the
        // removal job's, but under a separate key.
        jobData.getParameters().put("watcher_inactivity_interval", minutes(DAO.getWatcherInactivityDuration()));
        jobData.getParameters().put("watcher_group_level", DAO.getWatcherGroupLevel());
        jobData.getParameters().put("watcher_jira_removal_count", DAO.getWatcherJiraRemovalCount());
        jobData.getParameters().put("watcher_jsm_removal_count", DAO.getWatcherJSMRemovalCount());
        jobData.getParameters().put("run_once_per_cluster", Boolean.TRUE);
        jobData.getParameters().put("current_user", SCHEDULER_USER);
    }
}
