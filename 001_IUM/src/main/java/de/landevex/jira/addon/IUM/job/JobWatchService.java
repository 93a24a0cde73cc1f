/*
 * Starts, stops and reports on the group-level removal job by passing IUMWatcherJob as the key to
 * MonitorJobRunner. It also lists the job's stored results from JobResultRepository. start and
 * stop catch every exception, log it and report it only as false.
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
 * Schedules the group-level removal ("LevelJob", IUMWatcherJob).
 */
@ExportAsService({JobWatchService.class})
@Named("jobWatchService")
public class JobWatchService {

    private static final Logger LOG = LoggerFactory.getLogger(JobWatchService.class);

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;

    @Inject
    public JobWatchService(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
    }

    public boolean start() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobWatchService call start");
            }
            // Removing the old schedule first makes start act as a restart, so changed watcher
            // settings replace the current schedule instead of adding a second one.
            monitorJobRunner.doUnSchedule(IUMWatcherJob.class);
            // The JobData is built at this moment, so the settings read now fix the interval until
            // start is called again.
            monitorJobRunner.doSchedule(JobDataUtils.createIUMWatcherJobData(), IUMWatcherJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    public boolean stop() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobWatchService doStop");
            }
            monitorJobRunner.doUnSchedule(IUMWatcherJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMWatcherJob.class);
    }

    public Date getNextRunDate() {
        return monitorJobRunner.getNextRunDate(IUMWatcherJob.class);
    }

    public RunDetails getLastSuccessfulRunForJob() {
        return monitorJobRunner.getLastSuccessfulRunForJob(IUMWatcherJob.class);
    }

    public List<JobResultDTO> findLatest(int idx, int ctx) {
        // Only results recorded under Process.WATCHER_JOB are fetched; idx and ctx go to the
        // repository unchanged, and each row becomes a JobResultDTO in the order returned.
        JobResult[] jobResults = jobResultRepository.findAll(new String[]{Process.WATCHER_JOB}, idx, ctx);
        return Arrays.stream(jobResults)
                .map(JobResultDTO::fromAO)
                .collect(Collectors.toList());
    }
}
