/*
 * Freezes the values of a LandevexMutableJiraUserSession when it is built, so later requests to
 * the live session do not show through. All fields are final, and the two Date values are copied
 * both in and out, so neither the live session nor a caller can change what the snapshot reports.
 */
package de.landevex.jira.addon.IUM.servlet.session;

import com.atlassian.jira.util.http.HttpRequestType;
import com.atlassian.jira.web.session.currentusers.JiraUserSession;

import java.util.Date;

/**
 * An unchanging copy of a tracked session, taken when the snapshot list is built.
 */
public class SnapshotLandevexUserSession implements JiraUserSession {

    private final HttpRequestType type;
    private final String id;
    private final String asessionId;
    private final String userName;
    private final String ipAddress;
    private final long requestCount;
    private final Date creationTime;
    private final Date lastAccessTime;

    /**
     * Each getter of the source is read separately and without a lock, so fields written
     * concurrently may come from slightly different moments.
     */
    public SnapshotLandevexUserSession(LandevexMutableJiraUserSession session) {
        this.type = session.getType();
        this.id = session.getId();
        this.asessionId = session.getASessionId();
        this.userName = session.getUserName();
        this.ipAddress = session.getIpAddress();
        this.requestCount = session.getRequestCount();
        this.creationTime = copy(session.getCreationTime());
        this.lastAccessTime = copy(session.getLastAccessTime());
    }

    private static Date copy(Date date) {
        // Null stays null; otherwise a new Date with the same millisecond value is returned.
        return date != null ? new Date(date.getTime()) : null;
    }

    public String getId() {
        return id;
    }

    public String getASessionId() {
        return asessionId;
    }

    public String getUserName() {
        return userName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public long getRequestCount() {
        return requestCount;
    }

    public Date getCreationTime() {
        return copy(creationTime);
    }

    public Date getLastAccessTime() {
        return copy(lastAccessTime);
    }

    public HttpRequestType getType() {
        return type;
    }
}
