/*
 * Mutable holder for the result of a free-plan limit check on user imports. It holds a free flag,
 * a warning flag, user and disabled-group counts, an exceed count, a disabled group name and a
 * message. FreeProcessingFactory creates it with only the free flag set, and the other values are
 * filled in through setters.
 */
package de.landevex.jira.addon.IUM.model;

/**
 * <p>Represents free plan user import user limit </p>
 */
public class FreeProcessing {
    private boolean free;

    private boolean warning;
    private int countUsers;
    private int countDisableGroup;
    private int exceed;
    private String disableGroup;
    private String message;

    /**
     * Private, so outside code must state the free flag when it creates an instance.
     */
    private FreeProcessing() {
    }

    /**
     * Warning starts false; the counts and exceed stay 0 and both strings stay null until their
     * setters run.
     */
    public FreeProcessing(boolean isFree) {
        this.free = isFree;
        this.warning = false;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public int getCountUsers() {
        return countUsers;
    }

    public void setCountUsers(int countUsers) {
        this.countUsers = countUsers;
    }

    public int getCountDisableGroup() {
        return countDisableGroup;
    }

    public void setCountDisableGroup(int countDisableGroup) {
        this.countDisableGroup = countDisableGroup;
    }

    public int getExceed() {
        return exceed;
    }

    public void setExceed(int exceed) {
        this.exceed = exceed;
    }

    public String getDisableGroup() {
        return disableGroup;
    }

    public void setDisableGroup(String disableGroup) {
        this.disableGroup = disableGroup;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Prints every field, with disableGroup and message in single quotes; a null string shows as
     * 'null'.
     */
    @Override
    public String toString() {
        return "FreeProcessing{" +
               "free=" + free +
               ", warning=" + warning +
               ", countUsers=" + countUsers +
               ", countDisableGroup=" + countDisableGroup +
               ", exceed=" + exceed +
               ", disableGroup='" + disableGroup + '\'' +
               ", message='" + message + '\'' +
               '}';
    }
}
