// Stand-in for com.atlassian.scheduler.JobRunnerResponse (host API).
package com.atlassian.scheduler;

import com.atlassian.scheduler.status.RunOutcome;

/** The outcome of one job run, with an optional message. */
public final class JobRunnerResponse {
    private final RunOutcome runOutcome;
    private final String message;

    private JobRunnerResponse(RunOutcome runOutcome, String message) {
        this.runOutcome = runOutcome;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(RunOutcome.SUCCESS, null);
    }

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse(RunOutcome.SUCCESS, message);
    }

    /**
     * Unlike the scheduler library, this stub has no failed(...) factory, so no response made here
     * reports FAILED.
     */
    public static JobRunnerResponse aborted(String message) {
        return new JobRunnerResponse(RunOutcome.ABORTED, message);
    }

    public RunOutcome getRunOutcome() {
        return runOutcome;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return runOutcome + (message == null ? "" : ": " + message);
    }
}
