package de.landevex.jira.addon.IUM.job;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one job step, shown by the "/jobcheck" endpoints and stored as JobResult (or
 * JobMessage for the LicenseJob). process is one of the Process names.
 */
public class ProcessResult {

    private String process;
    private String sourceGroups;
    private String targetGroup;
    private String message;
    private long userCopied;
    private long userRemoved;
    private int adjustSeats;
    private final List<String> users = new ArrayList<>();

    public ProcessResult(String process, String sourceGroups, String targetGroup) {
        this.process = process;
        this.sourceGroups = sourceGroups;
        this.targetGroup = targetGroup;
    }

    /**
     * A message result: adjustSeats is the number of shared licenses it reduced.
     */
    public ProcessResult(String process, String message, int adjustSeats) {
        this.process = process;
        this.message = message;
        this.adjustSeats = adjustSeats;
    }

    public String getProcess() {
        return process;
    }

    public String getSourceGroups() {
        return sourceGroups;
    }

    public String getTargetGroup() {
        return targetGroup;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getUserCopied() {
        return userCopied;
    }

    public void setUserCopied(long userCopied) {
        this.userCopied = userCopied;
    }

    public long getUserRemoved() {
        return userRemoved;
    }

    public void setUserRemoved(long userRemoved) {
        this.userRemoved = userRemoved;
    }

    public int getAdjustSeats() {
        return adjustSeats;
    }

    public void setAdjustSeats(int adjustSeats) {
        this.adjustSeats = adjustSeats;
    }

    /**
     * The names of the users the step moved; callers add to it.
     */
    public List<String> getUsers() {
        return users;
    }

    @Override
    public String toString() {
        return "ProcessResult{process=" + process + ", sourceGroups=" + sourceGroups + ", targetGroup=" + targetGroup
                + ", userCopied=" + userCopied + ", userRemoved=" + userRemoved + ", adjustSeats=" + adjustSeats
                + ", message=" + message + "}";
    }
}
