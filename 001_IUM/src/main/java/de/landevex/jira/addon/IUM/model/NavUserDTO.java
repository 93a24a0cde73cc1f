/*
 * Holds one group member for display, joining its session record with user, group and membership
 * data. Every field is a plain property with a getter and a setter and nothing is derived, so
 * whoever fills the object decides which parts are set. Boxed types let any value, ID,
 * requestCount and the flag included, stay null when it is not filled.
 */
package de.landevex.jira.addon.IUM.model;

import java.sql.Timestamp;
import java.util.Date;

/**
 * A member of a group with its {@link NavUser} record. ID is null when the user has no NAV_USER
 * row; the "Ex" fields come from the user, group and membership tables.
 */
public class NavUserDTO {

    private Integer ID;
    /**
     * A Long rather than a long, so a member without a session record can keep null here instead
     * of zero.
     */
    private Long requestCount;
    private String aSessionId;
    private String sessionId;
    private String userName;
    /**
     * The two session times are java.sql.Timestamp, a subclass of java.util.Date, while
     * lastViewTime is a plain Date.
     */
    private Timestamp lastAccessTime;
    private Timestamp creationTime;
    /**
     * A Boolean with three states: null when not filled, otherwise true or false.
     */
    private Boolean invalidateSessionFlag;
    /**
     * The Ex fields come from other tables than the session fields, so userName and userNameEx are
     * kept apart and may differ in whether they are set.
     */
    private String userNameEx;
    private String groupNameEx;
    private String displayNameEx;
    private String userEmailEx;
    private Date lastViewTime;

    public NavUserDTO() {
    }

    public Integer getID() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public Long getRequestCount() {
        return requestCount;
    }

    public void setRequestCount(Long requestCount) {
        this.requestCount = requestCount;
    }

    /**
     * Bean introspection names this property ASessionId, because java.beans keeps the case when
     * the first two letters after get are both capitals.
     */
    public String getASessionId() {
        return aSessionId;
    }

    public void setASessionId(String aSessionId) {
        this.aSessionId = aSessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Timestamp getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(Timestamp lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public Timestamp getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Timestamp creationTime) {
        this.creationTime = creationTime;
    }

    public Boolean getInvalidateSessionFlag() {
        return invalidateSessionFlag;
    }

    public void setInvalidateSessionFlag(Boolean invalidateSessionFlag) {
        this.invalidateSessionFlag = invalidateSessionFlag;
    }

    public String getUserNameEx() {
        return userNameEx;
    }

    public void setUserNameEx(String userNameEx) {
        this.userNameEx = userNameEx;
    }

    public String getGroupNameEx() {
        return groupNameEx;
    }

    public void setGroupNameEx(String groupNameEx) {
        this.groupNameEx = groupNameEx;
    }

    public String getDisplayNameEx() {
        return displayNameEx;
    }

    public void setDisplayNameEx(String displayNameEx) {
        this.displayNameEx = displayNameEx;
    }

    public String getUserEmailEx() {
        return userEmailEx;
    }

    public void setUserEmailEx(String userEmailEx) {
        this.userEmailEx = userEmailEx;
    }

    public Date getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(Date lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    @Override
    public String toString() {
        // Leaves out displayNameEx and userEmailEx; the other fields are printed as they stand,
        // null included.
        return "NavUserDTO{ID=" + ID + ", userName=" + userName + ", userNameEx=" + userNameEx + ", groupNameEx=" + groupNameEx
                + ", sessionId=" + sessionId + ", aSessionId=" + aSessionId + ", requestCount=" + requestCount
                + ", lastAccessTime=" + lastAccessTime + ", creationTime=" + creationTime
                + ", invalidateSessionFlag=" + invalidateSessionFlag + ", lastViewTime=" + lastViewTime + "}";
    }
}
