// Stand-in for com.atlassian.scheduler.JobRunner (host API).
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
