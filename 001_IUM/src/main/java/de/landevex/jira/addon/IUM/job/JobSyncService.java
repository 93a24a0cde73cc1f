/*
 * Wraps MonitorJobRunner and JobResultRepository in a service exported to other plugin components
 * for the IUMSyncJob. start, restart and stop replace or remove the job's schedule and report the
 * outcome as a boolean instead of throwing. The status getters pass straight through to the
 * runner, and findLatest returns stored "SyncJob" results as DTOs. Unlike the REST controller,
 * scheduling here uses the job data from createIUMSyncJobData and injects no services into the
 * singleton.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.jira.addon.IUM.model.JobResult;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService( {JobSyncService.class} )
@Named("jobSyncService")
public class JobSyncService {

    private static final Logger LOG = LoggerFactory.getLogger(JobSyncService.class);

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;
    private final ApplicationRoleManager applicationRoleManager;
    private static UserUtil userUtil = ComponentAccessor.getUserUtil();

    @Inject
    public JobSyncService(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository, ApplicationRoleManager applicationRoleManager) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
    }

    public boolean start() {
        try {
            if(LOG.isDebugEnabled()) {
                LOG.debug("JobSyncService call start");
            }

            // Unscheduling first means calling start while the job is scheduled replaces its
            // schedule. Any exception is logged and turned into false.
            this.monitorJobRunner.doUnSchedule(IUMSyncJob.class);
            this.monitorJobRunner.doSchedule(JobDataUtils.createIUMSyncJobData(), IUMSyncJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    public boolean restart() {
        try {
            if(LOG.isDebugEnabled()) {
                LOG.debug("JobSyncService call restart");
            }
            this.monitorJobRunner.doUnSchedule(IUMSyncJob.class);
            JobData jobData = JobDataUtils.createIUMSyncJobData();
            // The only difference from start is the "restart" flag, put into the map returned by
            // getParameters so that it travels with the scheduled job data.
            jobData.getParameters().put("restart", Boolean.TRUE);
            this.monitorJobRunner.doSchedule(jobData, IUMSyncJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    public boolean stop() {
        try {
            if(LOG.isDebugEnabled()) {
                LOG.debug("JobSyncService doStop");
            }
            // Returns true once the unschedule call completes, including when nothing was
            // scheduled and the call did not throw.
            monitorJobRunner.doUnSchedule(IUMSyncJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMSyncJob.class);
    }

    public JobDetails getJobDetails() {
        return monitorJobRunner.getJobDetails(IUMSyncJob.class);
    }

    public Date getNextRunDate() {
        return monitorJobRunner.getNextRunDate(IUMSyncJob.class);
    }

    public RunDetails getLastSuccessfulRunForJob() {
        return this.monitorJobRunner.getLastSuccessfulRunForJob(IUMSyncJob.class);
    }

    public List<JobResultDTO> findLatest(int idx, int ctx) {
        // Only results with process "SyncJob" are read. idx and ctx are passed unchanged to the
        // repository, where the controller passes 0 and 10.
        JobResult[] jobResults = jobResultRepository.findAll(new String[]{"SyncJob"}, idx, ctx);
        return Arrays.stream(jobResults)
                .map(jobResult -> {
                    return JobResultDTO.fromAO(jobResult);
                }).collect(Collectors.toList());
    }
}
