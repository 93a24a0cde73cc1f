/*
 * Exposes the daily event job as an exported service that other components can call. start and
 * stop schedule and unschedule the job through MonitorJobRunner, catching every exception and
 * reporting success only as a boolean. The status getters pass the runner's answers for
 * IUMDailyEventJob through unchanged. findLatest reads stored job results from JobResultRepository
 * and converts them to DTOs.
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

@ExportAsService(JobDailyEventService.class )
@Named("JobDailyEventService")
public class JobDailyEventService {

    private Logger LOG = LoggerFactory.getLogger(JobDailyEventService.class);

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;
    private final ApplicationRoleManager applicationRoleManager;

    private static UserUtil userUtil = ComponentAccessor.getUserUtil();

    @Inject
    public JobDailyEventService(MonitorJobRunner monitorJobRunner,
                              JobResultRepository jobResultRepository,
                              ApplicationRoleManager applicationRoleManager) {

        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
    }

    //start/stop
    public boolean start() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobDailyEventService call start");
            }
            monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createIUMDailyEventJobData(), IUMDailyEventJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Unscheduling failures are logged and returned as false instead of being thrown.
     */
    public boolean stop() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobDailyEventService doStop");
            }
            monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;
        }
    }
    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMDailyEventJob.class);
    }
    public JobDetails getJobDetails() {
        return monitorJobRunner.getJobDetails(IUMDailyEventJob.class);
    }
    public Date getNextRunDate() {
        return monitorJobRunner.getNextRunDate(IUMDailyEventJob.class);
    }
    public RunDetails getLastSuccessfulRunForJob() {
        return monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyEventJob.class);
    }


    /**
     * Passes idx and ctx to findAll unchanged and maps each result with JobResultDTO.fromAO,
     * keeping the order the repository returns.
     */
    public List<JobResultDTO> findLatest(int idx, int ctx) {

        JobResult[] jobResults = jobResultRepository.findAll(idx, ctx);
        return Arrays.stream(jobResults)
                .map(jobResult -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());
    }

}
