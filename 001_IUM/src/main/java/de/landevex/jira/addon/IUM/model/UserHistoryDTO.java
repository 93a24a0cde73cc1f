/*
 * Holds one user, by name and key, with the time of the last viewed issue; a plain bean whose
 * fields all start null and are filled through the setters.
 */
package de.landevex.jira.addon.IUM.model;

import java.util.Date;

/**
 * A user with the time of the last issue he viewed (Jira's userhistoryitem).
 */
public class UserHistoryDTO {

    private String userName;
    private String userKey;
    /**
     * Null until set; no default time is assumed.
     */
    private Date lastViewTime;

    public UserHistoryDTO() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public Date getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(Date lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    @Override
    public String toString() {
        return "UserHistoryDTO{userName=" + userName + ", userKey=" + userKey + ", lastViewTime=" + lastViewTime + "}";
    }
}
