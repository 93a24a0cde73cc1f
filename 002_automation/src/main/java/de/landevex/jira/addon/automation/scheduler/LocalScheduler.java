package de.landevex.jira.addon.automation.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Runs DelayedRemoveUsersJob once, a given time after a rule added users to a group, to take them
 * out again. The job runner is registered while the plugin runs.
 */
@Component
public class LocalScheduler implements InitializingBean, DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(LocalScheduler.class);

    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(DelayedRemoveUsersJob.class.getName());

    private final SchedulerService schedulerService;
    private final DelayedRemoveUsersJob delayedRemoveUsersJob;

    @Inject
    public LocalScheduler(@ComponentImport SchedulerService schedulerService, DelayedRemoveUsersJob delayedRemoveUsersJob) {
        this.schedulerService = schedulerService;
        this.delayedRemoveUsersJob = delayedRemoveUsersJob;
    }

    @Override
    public void afterPropertiesSet() {
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, delayedRemoveUsersJob);
    }

    @Override
    public void destroy() {
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }

    /**
     * Schedules one run of the removal job after delayMillis, with the job parameters "groupName"
     * and "userKeys". Each call gets its own job id, so concurrent rules don't replace each other.
     */
    public void scheduleIn5Seconds(long delayMillis, List<String> userKeys, String groupName) {
        Map<String, Serializable> parameters = new HashMap<>();
        parameters.put("groupName", groupName);
        parameters.put("userKeys", new ArrayList<>(userKeys));

        JobConfig jobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                .withRunMode(RunMode.RUN_LOCALLY)
                .withSchedule(Schedule.runOnce(new Date(System.currentTimeMillis() + delayMillis)))
                .withParameters(parameters);
        try {
            schedulerService.scheduleJob(JobId.of(JOB_RUNNER_KEY + "-" + UUID.randomUUID()), jobConfig);
        } catch (Exception e) {
            LOG.error("Could not schedule the removal of {} from group {}", userKeys, groupName, e);
        }
    }
}
