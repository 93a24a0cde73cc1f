/*
 * Accumulates one user's event counts and his last group name. Every method is synchronized on the
 * instance, so increments from several event threads are not lost and readers see current values.
 */
package de.landevex.jira.addon.IUM.analytical;

/**
 * Counts what happened to one user in the current collection window.
 */
public class UserActivity {

    /**
     * Null until the first non-null group name arrives.
     */
    private String groupName;
    /**
     * Counters start at 0 and only grow; nothing here resets them, and past Integer.MAX_VALUE they
     * wrap to negative.
     */
    private int action;
    private int banned;
    private int activated;
    private int jobBanned;

    public UserActivity() {
    }

    /**
     * Keeps the latest group name; null leaves the known one.
     */
    public synchronized void updateGroupName(String groupName) {
        if (groupName != null) {
            this.groupName = groupName;
        }
    }

    public synchronized void incAction() {
        action++;
    }

    public synchronized void incBanned() {
        banned++;
    }

    public synchronized void incActivated() {
        activated++;
    }

    public synchronized void incJobBanned() {
        jobBanned++;
    }

    public synchronized String getGroupName() {
        return groupName;
    }

    public synchronized int getAction() {
        return action;
    }

    public synchronized int getBanned() {
        return banned;
    }

    public synchronized int getActivated() {
        return activated;
    }

    public synchronized int getJobBanned() {
        return jobBanned;
    }

    @Override
    public String toString() {
        return "UserActivity{" +
                "groupName='" + groupName + '\'' +
                ", action=" + action +
                ", banned=" + banned +
                ", activated=" + activated +
                ", jobBanned=" + jobBanned +
                '}';
    }
}
