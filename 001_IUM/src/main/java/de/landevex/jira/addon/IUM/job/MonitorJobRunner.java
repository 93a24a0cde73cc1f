package de.landevex.jira.addon.IUM.job;

import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import java.util.Date;
import java.util.List;

/**
 * Schedules the plugin's IJob classes. The job class is the key of every call: one schedule per
 * class.
 */
public interface MonitorJobRunner {

    String doSchedule(JobData jobData, IJob job) throws SchedulerServiceException;

    void doUnSchedule(Class classz) throws SchedulerServiceException;

    JobDetails getJobDetails(Class classz);

    Date getNextRunDate(Class classz);

    Date calculateNextRunTime(Class classz, long repeatInterval);

    void updateLastRunTime(Class classz, long timestamp);

    RunDetails getLastRunForJob(Class classz);

    RunDetails getLastSuccessfulRunForJob(Class classz);

    boolean isWorking(Class classz);

    List<JobDetails> getJobsByJobRunnerKey(Class classz);
}
