/*
 * Mutable holder for the result of a trial-plan limit check on user imports. It holds a trial
 * flag, a warning flag, user and disabled-group counts, a disabled group name and an exceed count,
 * all set through plain setters.
 */
package de.landevex.jira.addon.IUM.model;

/**
 * <p>Represents trial user import user limit </p>
 */
public class TrialProcessing {
    private boolean warning;
    private boolean trial;
    private int countUsers;
    private String disableGroup;
    private int countDisableGroup;
    private int exceed;

    /**
     * Leaves trial and warning false, the counts and exceed at 0, and disableGroup null.
     */
    public TrialProcessing() {
    }

    /**
     * Sets only trial; warning is set to false explicitly, matching the no-argument form.
     */
    public TrialProcessing(boolean trial) {
        this.trial = trial;
        this.warning = false;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public int getCountUsers() {
        return countUsers;
    }

    public void setCountUsers(int countUsers) {
        this.countUsers = countUsers;
    }

    public String getDisableGroup() {
        return disableGroup;
    }

    public void setDisableGroup(String disableGroup) {
        this.disableGroup = disableGroup;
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

    /**
     * The trial flag is not part of the output, so two instances that differ only in trial print
     * the same.
     */
    @Override
    public String toString() {
        return "TrialProcessing{" +
               "warning=" + warning +
               ", countUsers=" + countUsers +
               ", disableGroup='" + disableGroup + '\'' +
               ", countDisableGroup=" + countDisableGroup +
               ", exceed=" + exceed +
               '}';
    }
}
