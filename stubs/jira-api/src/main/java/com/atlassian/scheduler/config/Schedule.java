// Stand-in for com.atlassian.scheduler.config.Schedule (host API).
package com.atlassian.scheduler.config;

import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/** When a job runs: a cron expression, a fixed interval, or once. */
public final class Schedule {
    public enum Type { CRON_EXPRESSION, INTERVAL, RUN_ONCE }

    private final Type type;
    private final CronScheduleInfo cronScheduleInfo;
    private final IntervalScheduleInfo intervalScheduleInfo;
    private final Date runOnceTime;

    private Schedule(Type type, CronScheduleInfo cronScheduleInfo, IntervalScheduleInfo intervalScheduleInfo, Date runOnceTime) {
        this.type = type;
        this.cronScheduleInfo = cronScheduleInfo;
        this.intervalScheduleInfo = intervalScheduleInfo;
        this.runOnceTime = runOnceTime == null ? null : new Date(runOnceTime.getTime());
    }

    public static Schedule forCronExpression(String cronExpression, TimeZone timeZone) {
        return new Schedule(Type.CRON_EXPRESSION,
                new CronScheduleInfo(Objects.requireNonNull(cronExpression, "cronExpression"), timeZone), null, null);
    }

    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        if (intervalInMillis < 0) {
            throw new IllegalArgumentException("intervalInMillis must not be negative");
        }
        return new Schedule(Type.INTERVAL, null, new IntervalScheduleInfo(firstRunTime, intervalInMillis), null);
    }

    /** One run at the given time, or as soon as possible when it is null. */
    public static Schedule runOnce(Date runTime) {
        return new Schedule(Type.RUN_ONCE, null, null, runTime);
    }

    public Type getType() {
        return type;
    }

    /** Null unless this is a cron schedule. */
    public CronScheduleInfo getCronScheduleInfo() {
        return cronScheduleInfo;
    }

    /** Null unless this is an interval schedule. */
    public IntervalScheduleInfo getIntervalScheduleInfo() {
        return intervalScheduleInfo;
    }

    /** The time of a run-once schedule; null for "now", and for the other types. */
    public Date getRunOnceTime() {
        return runOnceTime == null ? null : new Date(runOnceTime.getTime());
    }
}
