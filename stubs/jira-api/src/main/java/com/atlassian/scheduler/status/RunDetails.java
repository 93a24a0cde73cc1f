// Stand-in for com.atlassian.scheduler.status.RunDetails (host API).
package com.atlassian.scheduler.status;

import java.util.Date;

public interface RunDetails {
    Date getStartTime();

    long getDurationInMillis();

    RunOutcome getRunOutcome();

    String getMessage();
}
