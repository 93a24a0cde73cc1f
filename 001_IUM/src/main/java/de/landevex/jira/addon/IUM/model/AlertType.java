package de.landevex.jira.addon.IUM.model;

/**
 * Kind of an admin alert; the value is stored in IUM_ALERT.TYPE and groups the alerts shown.
 */
public enum AlertType {
    ALERT_NONE(0),
    ALERT_JOBS_MEMBERSHIP(1),
    ALERT_JOBS_QUEUE(2),
    ALERT_LICENSE_EXPIRE(3);

    private final Integer value;

    AlertType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
