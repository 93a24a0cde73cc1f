/*
 * Holds the live state of one tracked HTTP session, which request threads update and
 * SnapshotLandevexUserSession copies. Type, ids and creation time are fixed at construction. User,
 * address, count, last access and the invalidate flag are volatile, so other threads see the
 * latest writes without locking. recordInteractionDB reads those fields without the lock that
 * recordInteraction holds, so it stores whatever values are current when it runs.
 */
package de.landevex.jira.addon.IUM.servlet.session;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.http.HttpRequestType;
import com.atlassian.jira.web.session.currentusers.JiraUserSession;

import de.landevex.jira.addon.IUM.repository.NavUserRepository;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tracked state of one HTTP session. recordInteraction counts each request in memory;
 * recordInteractionDB writes the session to the NAV_USER table and recordLastActivity stamps the
 * last access time, which the tracker compares with its write interval.
 */
public class LandevexMutableJiraUserSession implements JiraUserSession {

    private static final Logger log = LoggerFactory.getLogger(LandevexMutableJiraUserSession.class);

    private final HttpRequestType type;
    private final String id;
    private final String asessionId;
    private final Date creationTime;

    private volatile String userName;
    private volatile String ipAddress;
    private volatile long requestCount;
    private volatile Date lastAccessTime;
    private volatile boolean invalidateSessionFlag;

    public LandevexMutableJiraUserSession(HttpRequestType type, String httpSessionId, String asessionId) {
        this.type = type;
        this.id = httpSessionId;
        this.asessionId = asessionId;
        this.creationTime = new Date();
        // Starts equal to the creation time, so a session that never records activity still has a
        // non-null last access and ages from its creation.
        this.lastAccessTime = creationTime;
    }

    /**
     * Counts one request of the session and keeps its user and client address.
     */
    public synchronized void recordInteraction(HttpServletRequest httpServletRequest, String userName) {
        // The increment is a read followed by a write, so it relies on the method being
        // synchronized; volatile alone would let two threads store the same count.
        this.requestCount++;
        // A null name keeps the last known one, so a later request without a user does not clear
        // it.
        if (userName != null) {
            this.userName = userName;
        }
        if (httpServletRequest != null) {
            this.ipAddress = httpServletRequest.getRemoteAddr();
        }
    }

    /**
     * Writes the session's user, ids and request count to the NAV_USER table.
     */
    public void recordInteractionDB() {
        // Sessions that never saw a user name are never written.
        if (userName == null) {
            return;
        }
        try {
            // The repository is looked up from the OSGi container on each call and may be null, in
            // which case nothing is written.
            NavUserRepository navUserRepository = ComponentAccessor.getOSGiComponentInstanceOfType(NavUserRepository.class);
            if (navUserRepository == null) {
                log.warn("NavUserRepository not available, session {} not recorded", id);
                return;
            }
            navUserRepository.update(null, asessionId, id, requestCount, userName);
        } catch (Exception e) {
            log.error("Exception while recording session of {}: {}", userName, e.getMessage(), e);
        }
    }

    public void recordLastActivity() {
        // A new Date replaces the old one instead of changing it, so a Date already returned by
        // getLastAccessTime keeps its value.
        this.lastAccessTime = new Date();
    }

    public boolean getInvalidateSessionFlag() {
        return invalidateSessionFlag;
    }

    public void setInvalidateSessionFlag(boolean invalidateSessionFlag) {
        this.invalidateSessionFlag = invalidateSessionFlag;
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
        return creationTime;
    }

    public Date getLastAccessTime() {
        return lastAccessTime;
    }

    public HttpRequestType getType() {
        return type;
    }
}
