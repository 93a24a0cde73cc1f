// Stand-in for com.atlassian.scheduler.caesium.impl.RunTimeCalculator (host API): next run times of a schedule.
package com.atlassian.scheduler.caesium.impl;

import com.atlassian.scheduler.caesium.cron.parser.CronExpressionParser;
import com.atlassian.scheduler.config.CronScheduleInfo;
import com.atlassian.scheduler.config.IntervalScheduleInfo;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.core.spi.SchedulerServiceConfiguration;
import com.atlassian.scheduler.cron.CronSyntaxException;

import java.util.Date;
import java.util.TimeZone;

public class RunTimeCalculator {
    private final SchedulerServiceConfiguration config;

    public RunTimeCalculator(SchedulerServiceConfiguration config) {
        this.config = config;
    }

    /**
     * The run after prevRunTime, or the first run when prevRunTime is null; null when none follows.
     * Cron: the next match after prevRunTime (or now), in the schedule's zone, else the configured
     * default zone, else the JVM's. Interval: the first run time (or now), then prevRunTime plus the
     * interval; an interval of 0 runs once. Run once: its time (or now), then nothing.
     */
    public Date nextRunTime(Schedule schedule, Date prevRunTime) throws CronSyntaxException {
        switch (schedule.getType()) {
            case CRON_EXPRESSION:
                CronScheduleInfo cron = schedule.getCronScheduleInfo();
                TimeZone zone = cron.getTimeZone() != null ? cron.getTimeZone() : config.getDefaultTimeZone();
                return CronExpressionParser.parse(cron.getCronExpression())
                        .nextRunTime(prevRunTime != null ? prevRunTime : new Date(), zone != null ? zone : TimeZone.getDefault());
            case INTERVAL:
                IntervalScheduleInfo interval = schedule.getIntervalScheduleInfo();
                if (prevRunTime == null) {
                    Date first = interval.getFirstRunTime();
                    return first != null ? first : new Date();
                }
                return interval.getIntervalInMillis() == 0 ? null : new Date(prevRunTime.getTime() + interval.getIntervalInMillis());
            default:
                if (prevRunTime != null) {
                    return null;
                }
                Date runTime = schedule.getRunOnceTime();
                return runTime != null ? runTime : new Date();
        }
    }
}
