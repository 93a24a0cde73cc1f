/*
 * Starts, stops and reports on the scheduled IUMClusterJob and reads its stored results. All
 * scheduling goes through MonitorJobRunner, keyed by the job class. The result history comes from
 * JobResultRepository, filtered to clean-job entries. start and stop catch any exception, log it
 * and return false, so callers learn of a failure only from the return value.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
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

/**
 * Schedules the automatic removal of inactive users ("CleanJob", IUMClusterJob).
 */
@ExportAsService({JobClusterService.class})
@Named("jobClusterService")
public class JobClusterService implements JobService {

    private static final Logger LOG = LoggerFactory.getLogger(JobClusterService.class);

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;

    @Inject
    public JobClusterService(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
    }

    @Override
    public boolean start() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobClusterService call start");
            }
            // Any existing schedule is removed before a new one is created, so each start
            // schedules from job data built at that moment.
            monitorJobRunner.doUnSchedule(IUMClusterJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createIUMJobData(), IUMClusterJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    @Override
    public boolean stop() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobClusterService doStop");
            }
            monitorJobRunner.doUnSchedule(IUMClusterJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    @Override
    public boolean isWorking() {
        // Like the two queries below, this is keyed by IUMClusterJob.class, the same key that
        // start and stop use.
        return monitorJobRunner.isWorking(IUMClusterJob.class);
    }

    public Date getNextRunDate() {
        return monitorJobRunner.getNextRunDate(IUMClusterJob.class);
    }

    public RunDetails getLastSuccessfulRunForJob() {
        return monitorJobRunner.getLastSuccessfulRunForJob(IUMClusterJob.class);
    }

    // Reads only clean-job results. idx and ctx are passed to the repository unchanged, and each
    // entity is mapped with JobResultDTO.fromAO, keeping the repository's order.
    public List<JobResultDTO> findLatest(int idx, int ctx) {
        JobResult[] jobResults = jobResultRepository.findAll(new String[]{Process.CLEAN_JOB}, idx, ctx);
        return Arrays.stream(jobResults)
                .map(JobResultDTO::fromAO)
                .collect(Collectors.toList());
    }
}
