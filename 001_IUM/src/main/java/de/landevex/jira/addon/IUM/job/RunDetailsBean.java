package de.landevex.jira.addon.IUM.job;

import com.atlassian.scheduler.status.RunDetails;

import java.util.Date;

/**
 * RunDetails for the admin templates ("runDetails"). The run details of MonitorJobRunnerImpl may
 * hold no start time and no outcome, so every getter copes with null.
 */
public class RunDetailsBean {

    private final Date startTime;
    private final long durationInMillis;
    private final String runOutcome;
    private final String message;

    public RunDetailsBean(RunDetails runDetails) {
        this.startTime = runDetails != null ? runDetails.getStartTime() : null;
        this.durationInMillis = runDetails != null ? runDetails.getDurationInMillis() : 0L;
        this.runOutcome = runDetails != null && runDetails.getRunOutcome() != null ? runDetails.getRunOutcome().name() : "";
        this.message = runDetails != null && runDetails.getMessage() != null ? runDetails.getMessage() : "";
    }

    public Date getStartTime() {
        return startTime;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }

    public String getRunOutcome() {
        return runOutcome;
    }

    public String getMessage() {
        return message;
    }
}
