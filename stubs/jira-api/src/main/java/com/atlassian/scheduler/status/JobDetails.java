// Stand-in for com.atlassian.scheduler.status.JobDetails (host API).
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;

public interface JobDetails {
    JobId getJobId();

    Schedule getSchedule();

    Date getNextRunTime();
}
