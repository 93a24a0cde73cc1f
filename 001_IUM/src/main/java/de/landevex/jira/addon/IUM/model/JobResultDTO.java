/*
 * Carries one job run record between the job, the JobResult table and the admin pages.
 * createJobResult builds a new, unsaved run from a ProcessResult and the elapsed time, so its ID
 * stays null; fromAO copies a stored row including its ID. Neither factory fills the short group
 * names or the UTC texts; callers set those through the setters before display.
 */
package de.landevex.jira.addon.IUM.model;

import de.landevex.jira.addon.IUM.job.ProcessResult;

import java.util.Date;

/**
 * Data transfer object for {@link JobResult}. The short names and the UTC texts are set only for
 * the admin pages.
 */
public class JobResultDTO {

    /** Length of the ERROR column. */
    private static final int ERROR_LENGTH = 450;

    /**
     * Null for objects from createJobResult, since a row ID exists only after the record is saved;
     * fromAO copies it from the stored row.
     */
    private Integer ID;
    private String process;
    private String userName;
    private long userCopied;
    private long userRemoved;
    private String sourceGroups;
    private String targetGroup;
    private Date startTime;
    private Date endTime;
    private String error;

    /**
     * Display-only values, left null by both factories and left out of toString; the caller
     * derives and sets them.
     */
    private String shortSourceGroups;
    private String shortTargetGroup;
    private String startTimeAsUTC;
    private String endTimeAsUTC;

    public JobResultDTO() {
    }

    /**
     * The run ends now and started elapsedTime ms before. The message of the result, if any, is
     * kept in the error column.
     */
    public static JobResultDTO createJobResult(ProcessResult processResult, String currentUser, long elapsedTime) {
        JobResultDTO jobResultDTO = new JobResultDTO();
        // One clock reading serves both times, so endTime minus startTime is exactly elapsedTime.
        long now = System.currentTimeMillis();
        jobResultDTO.process = processResult.getProcess();
        jobResultDTO.userName = currentUser;
        jobResultDTO.userCopied = processResult.getUserCopied();
        jobResultDTO.userRemoved = processResult.getUserRemoved();
        jobResultDTO.sourceGroups = processResult.getSourceGroups();
        jobResultDTO.targetGroup = processResult.getTargetGroup();
        // Example: now = 1,000,000 ms and elapsedTime = 2,500 give startTime 997,500 and endTime
        // 1,000,000.
        jobResultDTO.startTime = new Date(now - elapsedTime);
        jobResultDTO.endTime = new Date(now);
        String message = processResult.getMessage();
        // Cut to the column length in chars: a 600-char message keeps its first 450 chars, one of
        // 450 or fewer is kept whole, and a null message stays null, so the run stores no error.
        jobResultDTO.error = message != null && message.length() > ERROR_LENGTH ? message.substring(0, ERROR_LENGTH) : message;
        return jobResultDTO;
    }

    /**
     * Copies every stored column one to one; the display fields stay null.
     */
    public static JobResultDTO fromAO(final JobResult jobResult) {
        JobResultDTO jobResultDTO = new JobResultDTO();
        jobResultDTO.ID = jobResult.getID();
        jobResultDTO.process = jobResult.getProcess();
        jobResultDTO.userName = jobResult.getUserName();
        jobResultDTO.userCopied = jobResult.getUserCopied();
        jobResultDTO.userRemoved = jobResult.getUserRemoved();
        jobResultDTO.sourceGroups = jobResult.getSourceGroups();
        jobResultDTO.targetGroup = jobResult.getTargetGroup();
        jobResultDTO.startTime = jobResult.getStartTime();
        jobResultDTO.endTime = jobResult.getEndTime();
        jobResultDTO.error = jobResult.getError();
        return jobResultDTO;
    }

    public Integer getID() {
        return ID;
    }

    public String getProcess() {
        return process;
    }

    public String getUserName() {
        return userName;
    }

    public long getUserCopied() {
        return userCopied;
    }

    public long getUserRemoved() {
        return userRemoved;
    }

    public String getSourceGroups() {
        return sourceGroups;
    }

    /**
     * Only the group fields and the display fields have setters; the other values can be set only
     * by the two factories.
     */
    public void setSourceGroups(String sourceGroups) {
        this.sourceGroups = sourceGroups;
    }

    public String getTargetGroup() {
        return targetGroup;
    }

    public void setTargetGroup(String targetGroup) {
        this.targetGroup = targetGroup;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getError() {
        return error;
    }

    public String getShortSourceGroups() {
        return shortSourceGroups;
    }

    public void setShortSourceGroups(String shortSourceGroups) {
        this.shortSourceGroups = shortSourceGroups;
    }

    public String getShortTargetGroup() {
        return shortTargetGroup;
    }

    public void setShortTargetGroup(String shortTargetGroup) {
        this.shortTargetGroup = shortTargetGroup;
    }

    public String getStartTimeAsUTC() {
        return startTimeAsUTC;
    }

    public void setStartTimeAsUTC(String startTimeAsUTC) {
        this.startTimeAsUTC = startTimeAsUTC;
    }

    public String getEndTimeAsUTC() {
        return endTimeAsUTC;
    }

    public void setEndTimeAsUTC(String endTimeAsUTC) {
        this.endTimeAsUTC = endTimeAsUTC;
    }

    @Override
    public String toString() {
        // Prints the stored columns only; the short names and UTC texts are not included.
        return "JobResultDTO{ID=" + ID + ", process=" + process + ", userName=" + userName + ", userCopied=" + userCopied
                + ", userRemoved=" + userRemoved + ", sourceGroups=" + sourceGroups + ", targetGroup=" + targetGroup
                + ", startTime=" + startTime + ", endTime=" + endTime + ", error=" + error + "}";
    }
}
