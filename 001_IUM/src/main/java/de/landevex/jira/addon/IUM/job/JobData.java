package de.landevex.jira.addon.IUM.job;

import de.landevex.jira.addon.IUM.utils.Constants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Schedule and parameters of one job. A cron expression, when set, decides the schedule;
 * otherwise the job repeats every repeatInterval milliseconds, first at the hour startingFrom.
 * The parameters are handed to the job on every run.
 */
public class JobData {

    /**
     * Inactivity after which the removal job takes a user out, when no positive value is given.
     */
    public static final long DEFAULT_USER_INACTIVITY_INTERVAL = Constants.INACTIVITY_MINUTE;

    private final Map<String, Serializable> parameters = new HashMap<>();
    private long repeatInterval;
    private int startingFrom;
    private String cronExpression;

    public JobData(long repeatInterval, int startingFrom, String cronExpression) {
        this.repeatInterval = repeatInterval;
        this.startingFrom = startingFrom;
        this.cronExpression = cronExpression;
    }

    public Map<String, Serializable> getParameters() {
        return parameters;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }

    public int getStartingFrom() {
        return startingFrom;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    public String toString() {
        return "JobData{repeatInterval=" + repeatInterval + ", startingFrom=" + startingFrom
                + ", cronExpression=" + cronExpression + ", parameters=" + parameters + "}";
    }
}
