/*
 * Wraps MonitorJobRunner and JobResultRepository as an exported service for the IUMMembershipJob.
 * start and stop change its schedule and report success as a boolean instead of throwing. The
 * getters pass the runner's status through for the job class, and findLatest maps stored results
 * to DTOs.
 */
package de.landevex.jira.addon.IUM.job;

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

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService(JobMembershipService.class)
@Named("JobMembershipService")
public class JobMembershipService {

    private final static Logger LOG = LoggerFactory.getLogger(JobMembershipService.class);

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;

    public JobMembershipService(MonitorJobRunner monitorJobRunner,
                                JobResultRepository jobResultRepository) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
    }

    /**
     * Unschedules before scheduling, so the job is registered afresh with
     * JobDataUtils.createIUMMembershipJobData. Any exception from either step is logged and turned
     * into false.
     */
    public boolean start() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobDailyService call start");
            }
            monitorJobRunner.doUnSchedule(IUMMembershipJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createIUMMembershipJobData(), IUMMembershipJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Logs a failed unschedule and returns false instead of throwing.
     */
    public boolean stop() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobDailyService doStop");
            }
            monitorJobRunner.doUnSchedule(IUMMembershipJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * This getter and the ones below query the runner for IUMMembershipJob.class and return its
     * answer unchanged, nulls included.
     */
    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMMembershipJob.class);
    }

    public JobDetails getJobDetails() {
        return monitorJobRunner.getJobDetails(IUMMembershipJob.class);
    }

    public Date getNextRunDate() {
        return monitorJobRunner.getNextRunDate(IUMMembershipJob.class);
    }

    public RunDetails getLastSuccessfulRunForJob() {
        return monitorJobRunner.getLastSuccessfulRunForJob(IUMMembershipJob.class);
    }

    /**
     * idx and ctx go unchanged to jobResultRepository.findAll. Each returned JobResult becomes a
     * JobResultDTO through fromAO, in the repository's order.
     */
    public List<JobResultDTO> findLatest(int idx, int ctx) {
        JobResult[] jobResults = jobResultRepository.findAll(idx, ctx);

        return Arrays.stream(jobResults)
                .map(jobResult -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());
    }

}
