// Stand-in for com.atlassian.scheduler.config.CronScheduleInfo (host API).
package com.atlassian.scheduler.config;

import java.util.TimeZone;

public final class CronScheduleInfo {
    private final String cronExpression;
    private final TimeZone timeZone;

    CronScheduleInfo(String cronExpression, TimeZone timeZone) {
        this.cronExpression = cronExpression;
        this.timeZone = timeZone;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    /** The zone to read the expression in, or null for the scheduler's default. */
    public TimeZone getTimeZone() {
        return timeZone;
    }
}
