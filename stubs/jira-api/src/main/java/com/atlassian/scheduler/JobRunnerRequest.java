// Stand-in for com.atlassian.scheduler.JobRunnerRequest (host API).
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

public interface JobRunnerRequest {
    JobConfig getJobConfig();
}
