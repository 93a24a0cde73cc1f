/*
 * Gives other components, as an exported service, start, stop and status calls on MonitorJobRunner
 * for IUMDailyJob, plus paged access to stored job results. start and stop catch every exception,
 * log it and return false instead of throwing, and true means the scheduler calls completed.
 * Unlike the REST controller, start schedules the singleton with createIUMDailyJobData and does
 * not hand it any services first.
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

@ExportAsService(JobDailyService.class)
@Named("JobDailyService")
public class JobDailyService {
    private static final Logger LOG = LoggerFactory.getLogger(JobDailyService.class);

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;
    private final ApplicationRoleManager applicationRoleManager;

    private static UserUtil userUtil = ComponentAccessor.getUserUtil();

    @Inject
    public JobDailyService(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository,
                           ApplicationRoleManager applicationRoleManager) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
    }


    public boolean start() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobDailyService call start");
            }
            // The old schedule is removed before scheduling, so a repeated start replaces the
            // schedule rather than failing on an existing one.
            monitorJobRunner.doUnSchedule(IUMDailyJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createIUMDailyJobData(), IUMDailyJob.getInstance());
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;
        }
        return true;
    }

    public boolean stop() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobDailyService doStop");
            }
            // This only unschedules. A result of false means the scheduler threw, and the
            // exception is only logged.
            monitorJobRunner.doUnSchedule(IUMDailyJob.class);
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Each status getter delegates straight to MonitorJobRunner for the IUMDailyJob class.
     */
    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMDailyJob.class);
    }


    public JobDetails getJobDetails() {
        return monitorJobRunner.getJobDetails(IUMDailyJob.class);
    }

    public Date getNextRunDate() {
        return monitorJobRunner.getNextRunDate(IUMDailyJob.class);
    }

    public RunDetails getLastSuccessfulRunForJob() {
        return monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyJob.class);
    }

    /**
     * Passes idx and ctx unchanged to findAll and maps each entity to a DTO. An empty array gives
     * an empty list.
     */
    public List<JobResultDTO> findLatest(int idx, int ctx) {
        JobResult[] jobResults = jobResultRepository.findAll(idx, ctx);
        return Arrays.stream(jobResults)
                .map(jobResult -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());
    }

}
