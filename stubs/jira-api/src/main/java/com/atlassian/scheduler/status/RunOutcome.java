// Stand-in for com.atlassian.scheduler.status.RunOutcome (host API).
package com.atlassian.scheduler.status;

public enum RunOutcome {
    SUCCESS,
    FAILED,
    ABORTED
}
