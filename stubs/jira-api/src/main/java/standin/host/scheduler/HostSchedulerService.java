// Stand-in for the host's scheduler (SchedulerService): runs the registered JobRunners on a thread pool of this JVM.
package standin.host.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerHistoryService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.caesium.impl.RunTimeCalculator;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.cron.CronSyntaxException;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;
import com.atlassian.scheduler.status.RunOutcome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.host.HostComponent;
import standin.host.RequestScope;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Jobs are kept in memory (one node, so both run modes run here). Each job is armed for its next run
 * time; after a run the next time follows from the schedule, and a job with none left is dropped.
 * A job whose runner is not registered at its time fails that run and keeps its schedule. Each run
 * starts and ends with no request state on its pooled thread.
 */
@HostComponent
public class HostSchedulerService implements SchedulerService, SchedulerHistoryService, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(HostSchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    /**
     * Jobs live only in this map, so every schedule is lost when the JVM stops, unlike
     * atlassian-scheduler, which keeps its cluster-wide jobs in the database.
     */
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private final Map<JobId, RunDetails> lastRuns = new ConcurrentHashMap<>();
    private final Map<JobId, RunDetails> lastSuccessfulRuns = new ConcurrentHashMap<>();
    private final RunTimeCalculator calculator = new RunTimeCalculator(TimeZone::getDefault);
    private final ScheduledThreadPoolExecutor executor;

    public HostSchedulerService() {
        AtomicInteger threads = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(4, runnable -> {
            Thread thread = new Thread(runnable, "host-scheduler-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    /** Schedules the job, replacing a job of the same id. Without a schedule it runs once, now. */
    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        if (jobConfig.getSchedule() == null) {
            jobConfig = jobConfig.withSchedule(Schedule.runOnce(null));
        }
        Job job = new Job(jobId, jobConfig, nextRunTime(jobConfig.getSchedule(), null));
        Job old = jobs.put(jobId, job);
        if (old != null) {
            old.cancel();
        }
        arm(job);
    }

    public JobId scheduleJobWithGeneratedId(JobConfig jobConfig) throws SchedulerServiceException {
        JobId jobId = JobId.of(UUID.randomUUID().toString());
        scheduleJob(jobId, jobConfig);
        return jobId;
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null) {
            job.cancel();
        }
    }

    /** The job, or null when it is not scheduled. */
    @Override
    public JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        List<JobDetails> found = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (job.config.getJobRunnerKey().equals(jobRunnerKey)) {
                found.add(job);
            }
        }
        return found;
    }

    public Set<JobRunnerKey> getJobRunnerKeysForAllScheduledJobs() {
        Set<JobRunnerKey> keys = new LinkedHashSet<>();
        jobs.values().forEach(job -> keys.add(job.config.getJobRunnerKey()));
        return keys;
    }

    @Override
    public Date calculateNextRunTime(Schedule schedule) throws SchedulerServiceException {
        return nextRunTime(schedule, null);
    }

    /** The last run of the job (null before its first run). */
    public RunDetails getLastRunForJob(JobId jobId) {
        return lastRuns.get(jobId);
    }

    /** The last successful run of the job (null before its first one). */
    public RunDetails getLastSuccessfulRunForJob(JobId jobId) {
        return lastSuccessfulRuns.get(jobId);
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }

    private Date nextRunTime(Schedule schedule, Date prevRunTime) throws SchedulerServiceException {
        try {
            return calculator.nextRunTime(schedule, prevRunTime);
        } catch (CronSyntaxException e) {
            // A bad cron expression is rethrown as a plain SchedulerServiceException, so a caller
            // catching CronSyntaxException, as atlassian-scheduler lets it, never sees it.
            throw new SchedulerServiceException("Invalid cron expression: " + e.getMessage(), e);
        }
    }

    private void arm(Job job) {
        if (job.nextRunTime == null) {
            jobs.remove(job.id, job);
            return;
        }
        long delay = Math.max(0L, job.nextRunTime.getTime() - System.currentTimeMillis());
        synchronized (job) {
            if (!job.cancelled) {
                job.future = executor.schedule(() -> run(job), delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void run(Job job) {
        if (jobs.get(job.id) != job) {
            return;
        }
        Date start = new Date();
        JobRunner runner = runners.get(job.config.getJobRunnerKey());
        RunOutcome outcome;
        String message;
        // A missing runner is recorded as FAILED here, whereas atlassian-scheduler records such a
        // run as UNAVAILABLE.
        if (runner == null) {
            outcome = RunOutcome.FAILED;
            message = "No job runner is registered for " + job.config.getJobRunnerKey();
            LOG.warn("Job {}: {}", job.id, message);
        } else {
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            thread.setContextClassLoader(runner.getClass().getClassLoader());
            RequestScope.clear();
            try {
                JobRunnerResponse response = runner.runJob(new Request(job.id, job.config, start));
                outcome = response == null ? RunOutcome.SUCCESS : response.getRunOutcome();
                message = response == null ? null : response.getMessage();
            } catch (Throwable e) {
                LOG.error("Job {} failed", job.id, e);
                outcome = RunOutcome.FAILED;
                message = String.valueOf(e);
            } finally {
                RequestScope.clear();
                thread.setContextClassLoader(previous);
            }
        }
        Run details = new Run(start, System.currentTimeMillis() - start.getTime(), outcome, message);
        lastRuns.put(job.id, details);
        if (outcome == RunOutcome.SUCCESS) {
            lastSuccessfulRuns.put(job.id, details);
        }
        try {
            Date next = nextRunTime(job.config.getSchedule(), job.nextRunTime);
            if (next != null && next.getTime() < System.currentTimeMillis()) {
                next = nextRunTime(job.config.getSchedule(), new Date());
            }
            job.nextRunTime = next;
        } catch (SchedulerServiceException e) {
            LOG.error("Job {}: no next run", job.id, e);
            job.nextRunTime = null;
        }
        if (jobs.get(job.id) == job) {
            arm(job);
        }
    }

    private static final class Job implements JobDetails {
        final JobId id;
        final JobConfig config;
        volatile Date nextRunTime;
        ScheduledFuture<?> future;
        boolean cancelled;

        Job(JobId id, JobConfig config, Date nextRunTime) {
            this.id = id;
            this.config = config;
            this.nextRunTime = nextRunTime;
        }

        synchronized void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public JobId getJobId() {
            return id;
        }

        public JobRunnerKey getJobRunnerKey() {
            return config.getJobRunnerKey();
        }

        @Override
        public Schedule getSchedule() {
            return config.getSchedule();
        }

        /** The time of the next (or the running) run; null when none is left. */
        @Override
        public Date getNextRunTime() {
            Date next = nextRunTime;
            return next == null ? null : new Date(next.getTime());
        }

        @Override
        public String toString() {
            return "JobDetails[jobId=" + id + ", jobRunnerKey=" + getJobRunnerKey() + ", nextRunTime=" + getNextRunTime() + "]";
        }
    }

    private static final class Request implements JobRunnerRequest {
        private final JobId jobId;
        private final JobConfig jobConfig;
        private final Date startTime;

        Request(JobId jobId, JobConfig jobConfig, Date startTime) {
            this.jobId = jobId;
            this.jobConfig = jobConfig;
            this.startTime = startTime;
        }

        @Override
        public JobConfig getJobConfig() {
            return jobConfig;
        }

        public JobId getJobId() {
            return jobId;
        }

        public Date getStartTime() {
            return new Date(startTime.getTime());
        }
    }

    private static final class Run implements RunDetails {
        private final Date startTime;
        private final long durationInMillis;
        private final RunOutcome runOutcome;
        private final String message;

        Run(Date startTime, long durationInMillis, RunOutcome runOutcome, String message) {
            this.startTime = startTime;
            this.durationInMillis = durationInMillis;
            this.runOutcome = runOutcome;
            this.message = message == null ? "" : message;
        }

        @Override
        public Date getStartTime() {
            return new Date(startTime.getTime());
        }

        @Override
        public long getDurationInMillis() {
            return durationInMillis;
        }

        @Override
        public RunOutcome getRunOutcome() {
            return runOutcome;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }
}
