/*
 * Schedules plugin jobs with the Atlassian SchedulerService and keeps, per job class, a cached
 * record of the current and next run dates. doSchedule hands repositories and managers to the job
 * and registers a JobRunner whose runJob calls doProcessingJob. It then works out the first run
 * time and schedules the job; both the job id and the runner key come from the job's class name.
 * Each run stores its results through the repositories and refreshes the cached dates, which the
 * query methods read by class. A class must go through doSchedule first: until then every query
 * returns null, false or an empty list, and updates do nothing.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerHistoryService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;
import com.atlassian.scheduler.status.RunOutcome;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.model.JobMessageDTO;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.repository.JobMessageRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService(MonitorJobRunnerImpl.class)
@Named("monitorJobRunner")
public class MonitorJobRunnerImpl implements MonitorJobRunner {

    private Logger LOG = LoggerFactory.getLogger(MonitorJobRunnerImpl.class);

    /**
     * Parameter key under which doSchedule stores the job id; doProcessingJob reads it back from
     * the run's parameters to find its map entry and its schedule.
     */
    public static final String JOB_ID = "JOB_ID";
    private final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(MonitorJobRunnerImpl.class.getName());

    // job id ==> runner key and run dates
    private final ConcurrentHashMap<JobId, JobRunnerKeyDetail> map;

    @ComponentImport
    private final SchedulerService schedulerService;

    @ComponentImport
    private final SchedulerHistoryService schedulerHistoryService;

    @ComponentImport
    private final JiraLicenseManager jiraLicenseManager;

    @ComponentImport
    private final ApplicationRoleManager applicationRoleManager;

    /**
     * Computes next run dates from a schedule and a reference date; used after each run, for
     * immediate starts and by calculateNextRunTime.
     */
    private final IUMRunTimeCalculator iumRunTimeCalculator;

    private PocketRepository pocketRepository;

    private JobResultRepository jobResultRepository;

    private final JobMessageRepository jobMessageRepository;

    private final IUMAlertRepository alertRepository;

    private final HelperTrialProcessing helperTrialProcessing;


    /**
     * Cron expressions are evaluated in UTC, while the hour-based first run dates below use the
     * JVM's default time zone through Calendar.getInstance.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Inject
    public MonitorJobRunnerImpl(SchedulerService schedulerService,
                                final SchedulerHistoryService schedulerHistoryService,
                                final ApplicationRoleManager applicationRoleManager,
                                final IUMRunTimeCalculator iumRunTimeCalculator,
                                final PocketRepository pocketRepository,
                                final JobResultRepository jobResultRepository,
                                final JiraLicenseManager jiraLicenseManager,
                                final JobMessageRepository jobMessageRepository,
                                final IUMAlertRepository alertRepository,
                                final HelperTrialProcessing helperTrialProcessing) {
        this.schedulerService = schedulerService;
        this.schedulerHistoryService = schedulerHistoryService;
        this.applicationRoleManager = applicationRoleManager;
        this.iumRunTimeCalculator = iumRunTimeCalculator;
        this.jiraLicenseManager = jiraLicenseManager;
        this.jobMessageRepository = jobMessageRepository;
        this.alertRepository = alertRepository;
        this.helperTrialProcessing = helperTrialProcessing;
        this.map = new ConcurrentHashMap<>();
        this.pocketRepository = pocketRepository;
        this.jobResultRepository = jobResultRepository;
    }

    @Override
    public String doSchedule(JobData jobData, IJob job) throws SchedulerServiceException {

        // The job id is the job class's fully qualified name, so scheduling the same class again
        // reuses its existing map entry.
        final JobId jobId = JobId.of(job.getClass().getName());
        final JobRunnerKeyDetail jobRunnerKeyDetail = getOrCreateJob(jobId);

        // Services are handed to the job before the runner is registered; doProcessingJob hands
        // over the first set and the license manager again before each run.
        job.injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
        job.injectService(applicationRoleManager);
        job.injectService(alertRepository);
        job.injectService(jiraLicenseManager);

        // mandatory step before scheduling Job is Registering the JobRunner
        schedulerService.registerJobRunner(jobRunnerKeyDetail.jobRunnerKey, new JobRunner() {
            @Nullable
            @Override
            public JobRunnerResponse runJob(JobRunnerRequest jobRequest) {

                // Any exception from the job is logged and turned into an aborted response
                // carrying its message, so runJob itself returns normally.
                try {

                    if (LOG.isInfoEnabled()) {
                        LOG.info("Begin ProcessingJob at " + new Date());
                    }


                    // The parameters come from the job config and include the JOB_ID entry put in
                    // below; doProcessingJob needs it to find the job id.
                    doProcessingJob(job, jobRequest.getJobConfig().getParameters());

                    if (LOG.isInfoEnabled()) {
                        LOG.info("End ProcessingJob at " + new Date());
                    }

                } catch (Exception e) {
                    LOG.error("Exception ProcessingJob: " + e.getMessage(), e);
                    return JobRunnerResponse.aborted("Task aborted due to the following error : " + e.getMessage());
                }

                return JobRunnerResponse.success();
            }
        });

        // This must happen before the JobConfig is built, because withParameters takes this map
        // and each run later reads JOB_ID from it.
        jobData.getParameters().put(JOB_ID, jobId.toString());


        Date firstRunTime=null;
        // True only when start_immediate holds a Boolean TRUE; a missing key or a String value
        // such as "true" counts as false.
        boolean isStartingNow=jobData.getParameters().get("start_immediate")!=null && jobData.getParameters().get("start_immediate") instanceof Boolean && (Boolean)jobData.getParameters().get("start_immediate");

        // A start_immediate flag gives now plus jitter. Otherwise a first run time is chosen only
        // for interval schedules: a present restart key (any value) continues the hour grid via
        // createNextRunDate, and without it createFirstRunDate picks the next occurrence of the
        // starting hour. With a cron expression and no immediate start, firstRunTime stays null.
        if (isStartingNow)
            firstRunTime=createStartNowRunDate(jobData.getRepeatInterval());
         else if (jobData.getCronExpression()==null)
           firstRunTime=jobData.getParameters().get("restart")!=null?
                createNextRunDate(jobData.getRepeatInterval(), jobData.getStartingFrom()):
                createFirstRunDate(jobData.getRepeatInterval(), jobData.getStartingFrom());



        Schedule schedule;
        if (jobData.getCronExpression()!=null) {
            // Cron runs start with no current run date; the next one comes from the scheduler's
            // own calculation.
            schedule = Schedule.forCronExpression(jobData.getCronExpression(), UTC);

            jobRunnerKeyDetail.currentRunDate = null;
            jobRunnerKeyDetail.nextRunDate=schedulerService.calculateNextRunTime(schedule);

        }  else {
            // Interval schedule that starts at firstRunTime and repeats every getRepeatInterval
            // milliseconds.
            schedule = Schedule.forInterval(jobData.getRepeatInterval(), firstRunTime);

            if (isStartingNow) {
                // For an immediate start the cached dates treat the job as firing now, and the
                // next run is computed from now plus one interval; e.g. with a 1 h interval at
                // 10:00 the reference date is 11:00.
                jobRunnerKeyDetail.currentRunDate=new Date();
                jobRunnerKeyDetail.nextRunDate=iumRunTimeCalculator.nextRunTime(schedule,new Date(System.currentTimeMillis()+jobData.getRepeatInterval()));

            } else {
                jobRunnerKeyDetail.currentRunDate = null;
                jobRunnerKeyDetail.nextRunDate = schedulerService.calculateNextRunTime(schedule);
            }
        }



        // Same strict Boolean test as start_immediate; without it the job runs with RUN_LOCALLY.
        boolean runOncePerCluster = jobData.getParameters().get("run_once_per_cluster")!=null
                && jobData.getParameters().get("run_once_per_cluster") instanceof Boolean
                && (Boolean) jobData.getParameters().get("run_once_per_cluster");

        final JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKeyDetail.jobRunnerKey)
                .withRunMode(runOncePerCluster ?
                        RunMode.RUN_ONCE_PER_CLUSTER : RunMode.RUN_LOCALLY)
                .withParameters(jobData.getParameters())
                .withSchedule(schedule);

        try {
            // A failure here is logged and rethrown as SchedulerServiceException; the runner
            // registered above and the cached dates set above stay in place.
            schedulerService.scheduleJob(jobId, jobConfig);

            LOG.warn("Job schedule with id ="+jobId.toString());
        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
            throw new SchedulerServiceException(e.getMessage(), e);
        }


        // The returned runner key text equals the job class name, since getOrCreateJob builds the
        // key from the job id.
        return jobRunnerKeyDetail.jobRunnerKey.toString();
    }


    @Override
    public void doUnSchedule(Class classz) throws SchedulerServiceException {

        try {

            final JobId jobId = JobId.of(classz.getName());

            // Classes never scheduled through doSchedule are ignored without touching the
            // scheduler.
            if (map.containsKey(jobId) && map.get(jobId) != null) {
                JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
                LOG.warn("Stopping..." + jobRunnerKeyDetail.jobRunnerKey);

                schedulerService.unscheduleJob(jobId);

                // Clearing the cached next date makes isWorking report false; the map entry itself
                // stays, so the query methods still answer for this class.
                getOrCreateJob(jobId).nextRunDate=null;
            }
        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
            throw new SchedulerServiceException(e.getMessage(), e);
        }
    }


    @Override
    public JobDetails getJobDetails(Class classz) {

        final JobId jobId = JobId.of(classz.getName());

        // Only classes with a map entry reach the scheduler; all others get null.
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            return schedulerService.getJobDetails(jobId);
        }

        return null;
    }

    @Override
    public Date getNextRunDate(Class classz) {

        try {

            final JobId jobId = JobId.of(classz.getName());

            if (!map.containsKey(jobId) || map.get(jobId) == null) {
                return null;
            }


            JobDetails jobDetails = schedulerService.getJobDetails(jobId);
            // The scheduler may no longer hold the job while the map entry remains, for instance
            // after doUnSchedule; null is returned then.
            if (jobDetails==null)
                return null;


            final long firedAt= System.currentTimeMillis();
            final JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);

            // If the scheduler's next run time already lies in the past, the cached date from the
            // last run is returned instead. For example, if the scheduler says 10:00 and it is
            // 10:00:01, the cached nextRunDate is returned. A null time from the scheduler is
            // returned as is.
            if (jobDetails.getNextRunTime()!=null && jobDetails.getNextRunTime().getTime()<firedAt) {
                return jobRunnerKeyDetail.nextRunDate;
            } else {
                return jobDetails.getNextRunTime();
            }
        } catch (Exception e) {
            // Errors are logged and answered with null rather than thrown.
            LOG.error("Exception " + e.getMessage(), e);
        }

        return null;
    }

    @Override
    public Date calculateNextRunTime(Class classz, long repeatInterval) {

        try {

            final JobId jobId = JobId.of(classz.getName());
            if (!map.containsKey(jobId) || map.get(jobId) == null) {
                return null;
            }

            // The reference date lies one interval ahead of now: at 10:00 with 3600000 ms it is
            // 11:00, and it is passed to the calculator with the scheduled job's schedule.
            final Date refDate = new Date(System.currentTimeMillis() + repeatInterval);

            // If the scheduler no longer knows the job, getJobDetails gives null and the resulting
            // exception is logged below, so null is returned.
            return iumRunTimeCalculator.nextRunTime(schedulerService.getJobDetails(jobId).getSchedule(),refDate);

        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return null;
        }

    }


    @Override
    public void updateLastRunTime(Class classz, long timestamp) {

        final JobId jobId = JobId.of(classz.getName());
        // Only the cached current run date changes; the scheduler is not told, and unknown classes
        // are ignored.
        if (map.containsKey(jobId) && map.get(jobId) != null) {

            final JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            jobRunnerKeyDetail.currentRunDate = new Date(timestamp);
        }

    }

    @Override
    public RunDetails getLastRunForJob(Class classz) {

        final JobId jobId = JobId.of(classz.getName());

        if (map.containsKey(jobId) && map.get(jobId) != null) {

            // Synthetic run details: getStartTime builds a new Date at each call, so it reports
            // the time of the query rather than a recorded run, with duration 0 and an empty
            // message.
            return new RunDetails() {
                @Nonnull
                @Override
                public Date getStartTime() {
                    return new Date();
                }

                @Override
                public long getDurationInMillis() {
                    return 0;
                }

                @Nonnull
                @Override
                public RunOutcome getRunOutcome() {
                    return null;
                }

                @Nonnull
                @Override
                public String getMessage() {
                    return "";
                }
            };
        }

        return null;
    }


    @Override
    public RunDetails getLastSuccessfulRunForJob(Class classz) {

        final JobId jobId = JobId.of(classz.getName());

        if (map.containsKey(jobId) && map.get(jobId) != null) {
            final JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);

            // The start time is read from the shared detail at each call, so later runs and
            // updateLastRunTime show through. It stays null until a run date is set, e.g. for a
            // cron schedule that has not run yet.
            return new RunDetails() {
                @Nonnull
                @Override
                public Date getStartTime() {
                    return jobRunnerKeyDetail.currentRunDate;
                }

                @Override
                public long getDurationInMillis() {
                    return 0;
                }

                @Nonnull
                @Override
                public RunOutcome getRunOutcome() {
                    return null;
                }

                @Nonnull
                @Override
                public String getMessage() {
                    return "";
                }
            };
        }

        return null;
    }

    @Override
    public boolean isWorking(Class classz) {


        final JobId jobId = JobId.of(classz.getName());

        if (map.containsKey(jobId) && map.get(jobId) != null) {

            final JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            // A job counts as working while a next run date is cached; doUnSchedule and
            // stopRunning clear it, while doSchedule and each finished run set it.
            return jobRunnerKeyDetail.nextRunDate!=null;
        }

        return false;
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(Class classz) {

        final JobId jobId = JobId.of(classz.getName());

        if (map.containsKey(jobId) && map.get(jobId) != null) {
            final JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            return schedulerService.getJobsByJobRunnerKey(jobRunnerKeyDetail.jobRunnerKey);
        }


        // Unknown classes get the shared immutable empty list, so callers must not add to it.
        return Collections.EMPTY_LIST;
    }


    // ############ PRIVATE

    private void doProcessingJob(IJob job, Map<String, Serializable> parameters)
            throws PermissionException, RemoveException {

        // A null job is only logged; the registered runner still reports success for that run.
        if (job == null) {
            LOG.warn("ProcessingJob NO JOB");
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("ProcessingJob parameters ");
            for (Map.Entry<String, Serializable> parameter : parameters.entrySet()) {
                LOG.debug("key: "
                        + parameter.getKey()
                        + " = "
                        + String.valueOf(parameter.getValue()));
            }
        }

        // The elapsed time covers only the job's own processing, not the saving or the date
        // updates, and it is stored with each result.
        long startTime = System.currentTimeMillis();

        // The cast relies on JOB_ID holding a String, as doSchedule stores it.
        final String className = (String) parameters.get(JOB_ID);
        final JobId jobId = JobId.of(className);

        job.injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
        job.injectService(jiraLicenseManager);
        List<ProcessResult> processResultList = job.doProcessingJob(parameters);
        long stopTime = System.currentTimeMillis();
        long elapsedTime = stopTime - startTime;

        doSaveProcessResultList(processResultList, parameters, elapsedTime);

        final Schedule schedule = schedulerService.getJobDetails(jobId).getSchedule();
        // The current run date is set 2000 ms ahead of now and used as the calculator's reference;
        // e.g. a run ending at 10:00:00 records 10:00:02.
        getOrCreateJob(jobId).currentRunDate=new  Date( System.currentTimeMillis()+2000);
        if (schedule!=null) {
            Date nextRunDate;
            try {
                nextRunDate=iumRunTimeCalculator.nextRunTime(schedule, getOrCreateJob(jobId).currentRunDate);
            } catch (Exception e) {
                // If the calculator throws, the next run falls back to now plus the schedule's
                // interval; e.g. 10:00:00 plus 3600000 ms gives 11:00:00.
                nextRunDate = new Date(System.currentTimeMillis() + schedule.getIntervalScheduleInfo().getIntervalInMillis());
            }

            if (LOG.isDebugEnabled())
                LOG.debug("{} nextRunDate= {}", schedulerService.getJobDetails(jobId).getJobId().toString(), nextRunDate);

            // getNextRunDate returns this cached date while the scheduler's own next time lies in
            // the past.
            getOrCreateJob(jobId).nextRunDate=nextRunDate;
        }
    }



    /**
     * Builds a text report: a Done line, two lines per result, then the duration in minutes with
     * one decimal in a field five wide; e.g. 90000 ms gives "Duration   1.5 minutes".
     */
    private String createPlainMessage(List<ProcessResult> processResultList, long elapsedTime) {
        StringBuffer sb = new StringBuffer();
        sb.append("Status:Done").append("\n");
        for (ProcessResult processResult : processResultList) {
            sb.append(String.format("Copy From %s to %s #%d", processResult.getSourceGroups(), processResult.getTargetGroup(), processResult.getUserCopied())).append("\n");
            sb.append(String.format("Remove From %s #%d", processResult.getTargetGroup(), processResult.getUserCopied())).append("\n");
        }
        sb.append(String.format("Duration %5.1f", elapsedTime / 60.0 / 1000.0)).append(" minutes");
        return sb.toString();
    }


    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {

        // The cast relies on current_user, if present, being a String; a missing key yields null,
        // which goes into every saved record.
        final String currentUser = (String) parameters.get("current_user");

        // One message type for the whole batch, chosen by whether the free-version check holds.
        MessageType messageType= ConditionEvaluatorImpl.isFreeVersion()?MessageType.MESSAGE_TYPE_LICENSE_FREE:MessageType.MESSAGE_TYPE_LICENSE;

        // SAVE single messages
        for (ProcessResult processResult : processResultList) {

            // The switch compares exact strings, so a null process name throws
            // NullPointerException, and names in another letter case fall to the default branch.
            switch (processResult.getProcess()) {
                // Each license result is saved as its own job message, in addition to the combined
                // message below.
                case Process.LICENSE_JOB:
                    jobMessageRepository.save(JobMessageDTO.createJobMessage(processResult,messageType,currentUser,elapsedTime));
                    break;

                case Process.WATCHER_JOB:
                    // Watcher results are stored only when at least one user was removed.
                    if (processResult.getUserRemoved()>0)
                        jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
                    break;

                // Every other process name, including unknown ones, goes to the job result
                // repository.
                default:
                    jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
            }
        }

        // SAVE licence messages
        List<String> bodies = new ArrayList<>();
        for (ProcessResult processResult : processResultList) {

            // Unlike the switch, this match ignores case, so e.g. "licensejob" is stored as a job
            // result above yet still joins the combined message.
            if  (!Process.LICENSE_JOB.equalsIgnoreCase(processResult.getProcess()))
                continue;

            bodies.add(processResult.getMessage());
        }

        // The combined message is built from the first result of the whole list, whatever its
        // process. Its text is then replaced by the license bodies joined with ";", e.g. "a;b" for
        // two bodies "a" and "b".
        if (bodies.size() > 0) {
            // SAVE A SINGLE NOTIFICATION
            JobMessageDTO jobMessageDTO = JobMessageDTO.createJobMessage(processResultList.get(0),messageType,currentUser,elapsedTime);
            jobMessageDTO.setMessage(String.join(";", bodies));
            jobMessageRepository.save(jobMessageDTO);
        }

    }


    private boolean isRunning(JobId jobId) {

        // Same test as isWorking, keyed by job id instead of class.
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            final JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            return jobRunnerKeyDetail.nextRunDate!=null;
        }
        return false;
    }


    /**
     * Stops a running job; to take effect the next run time is set to null.
     *
     * @param jobId the job to stop
     * @return true if the job was known
     */
    private boolean stopRunning(JobId jobId) {

        if (map.containsKey(jobId) && map.get(jobId) != null) {

            final JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            // Only the cached date is cleared; the scheduler is not called.
            jobRunnerKeyDetail.nextRunDate=null;
            return true;
        }
        return false;
    }



    private JobRunnerKeyDetail getOrCreateJob(String className) {

        final JobId jobId = JobId.of(className);

        // A missing or null entry is replaced by a detail whose runner key is built from the class
        // name and whose dates are null; an existing entry keeps its dates.
        if (!map.containsKey(jobId) || map.get(jobId) == null) {
            map.put(jobId, new JobRunnerKeyDetail(className));
        }

        return map.get(jobId);

    }

    private JobRunnerKeyDetail getOrCreateJob(JobId jobId) {

        if (!map.containsKey(jobId) || map.get(jobId) == null) {
            // The runner key text is taken from the job id text, so both carry the class name.
            map.put(jobId, new JobRunnerKeyDetail(jobId.toString()));
        }

        return map.get(jobId);

    }



    private Date createFirstRunDate(long repeatInterval, int hour) {

        Random random = new Random();
        // Jitter of 3000, 4000 or 5000 ms spreads starts by a few seconds.
        int randomNum = ( random.nextInt(3) + 3) * 1000;

        // Intervals up to five minutes (300000 ms) ignore the hour and start a few seconds from
        // now.
        if (repeatInterval <= 5 * 60000 ) {
            return new Date(System.currentTimeMillis() + randomNum);
        }

        // next occurrence of the given hour of day
        Calendar calendar = Calendar.getInstance();
        // If the hour has already been reached today, the start moves to tomorrow; e.g. hour 2 at
        // 13:xx gives tomorrow 02:00 plus jitter, while at 01:xx it gives today 02:00. The lenient
        // Calendar rolls a day past month end into the next month.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= hour) {
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new Date(calendar.getTime().getTime() + randomNum);
    }


    /**
     * Continues the grid of start hours spaced by the interval in whole hours, at least one. With a 4 h
     * interval, hour 2, at 13:xx the candidates are 2, 6, 10, 14, giving today at 14:00 plus
     * jitter.
     */
    private Date createNextRunDate(long repeatInterval, int hour) {

        Random random = new Random();
        int randomNum = ( random.nextInt(3) + 3) * 1000;

        if (repeatInterval <= 5 * 60000 ) {
            return new Date(System.currentTimeMillis() + randomNum);
        }

        // The interval in whole hours, at least one: 90 minutes gives 1, and 30 minutes gives 1
        // through the minimum.
        int intervalHours= Math.max(1, (int)(repeatInterval/(3600000)));

        // advance by the interval in hours past the current hour
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        // Steps along the grid while the candidate is not after the current hour, stopping once it
        // reaches 23 or more; e.g. with 4 h and hour 2 at 22:xx it runs 2, 6, 10, 14, 18, 22, 26.
        while (hour<23 && hour<=currentHour)
            hour+=intervalHours;

        // Candidates past 23 wrap to tomorrow, so 26 becomes tomorrow 02:00.
        if (hour>23) {
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
            hour-=24;
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new Date(calendar.getTime().getTime() + randomNum);
    }

    private Date createStartNowRunDate(long repeatInterval) {

        Random random = new Random();
        int randomNum = ( random.nextInt(3) + 3) * 1000;

        // Both branches give now plus 3 to 5 seconds of jitter, whatever the interval.
        if (repeatInterval <= 5 * 60000 ) {
            return new Date(System.currentTimeMillis() + randomNum);
        }

        return new Date(System.currentTimeMillis() + randomNum);

    }


    /**
     * Cached per-job state: the runner key plus the current and next run dates. Instances live in
     * the map and are changed in place, and getLastSuccessfulRunForJob keeps a reference to read
     * the current date live.
     */
    class JobRunnerKeyDetail {

        public JobRunnerKeyDetail(JobRunnerKey jobRunnerKey, Date currentRunDate, Date nextRunDate) {
            this.jobRunnerKey = jobRunnerKey;
            this.currentRunDate = currentRunDate;
            this.nextRunDate = nextRunDate;
        }

        public JobRunnerKeyDetail(JobRunnerKey jobRunnerKey) {
            this(jobRunnerKey, null, null);
        }

        /**
         * Used by getOrCreateJob; the runner key text equals the given name and both dates start
         * null.
         */
        public JobRunnerKeyDetail(String  className) {

            this.jobRunnerKey = JobRunnerKey.of(className);
            this.nextRunDate = null;
            this.currentRunDate = null;
        }

        // jobKey
        public JobRunnerKey jobRunnerKey;

        // date to be triggered next time
        public Date nextRunDate = null;

        // job was fired this time
        public Date currentRunDate = null;

    }
}
