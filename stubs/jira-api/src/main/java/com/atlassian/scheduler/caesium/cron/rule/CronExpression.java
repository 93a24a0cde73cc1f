// Stand-in for com.atlassian.scheduler.caesium.cron.rule.CronExpression (host API): held by the cron library cron-utils.
package com.atlassian.scheduler.caesium.cron.rule;

import com.cronutils.model.Cron;
import com.cronutils.model.time.ExecutionTime;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

/** A parsed cron expression. */
public class CronExpression {
    private final String cronExpression;
    private final ExecutionTime executionTime;

    public CronExpression(String cronExpression, Cron cron) {
        this.cronExpression = cronExpression;
        this.executionTime = ExecutionTime.forCron(cron);
    }

    public String getCronExpression() {
        return cronExpression;
    }

    /** The first matching time after the given one, read in the given zone, or null when none follows. */
    public Date nextRunTime(Date after, TimeZone zone) {
        return executionTime.nextExecution(ZonedDateTime.ofInstant(after.toInstant(), zone.toZoneId()))
                .map(next -> Date.from(next.toInstant()))
                .orElse(null);
    }

    @Override
    public String toString() {
        return cronExpression;
    }
}
