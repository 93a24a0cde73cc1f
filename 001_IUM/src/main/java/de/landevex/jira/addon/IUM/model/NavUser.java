/*
 * Active Objects entity for the NAV_USER table. It tracks a user's request count, last access and
 * creation times, a session-invalidation flag, the currently active session id, and a field for
 * all available sessions. Indexes back lookups by user name, by the pair of session ids, and by
 * last access time.
 */
package de.landevex.jira.addon.IUM.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.Table;

/**
 * MAPPING TO TABLE NAV_USER
 */
@Preload
@Table("NAV_USER")
@Indexes(value =
        {
                @Index(name = "lookupUserName", methodNames = "getUserName"),
                @Index(name = "lookupSession", methodNames = {"getSessionId", "getASessionId"}),
                @Index(name = "lookupLastAccessTime", methodNames = "getLastAccessTime")
        }
)
public interface NavUser extends Entity {

    public static final String ID = "ID";

    public static final String REQUEST_COUNT = "REQUEST_COUNT";

    public static final String USER_NAME = "USER_NAME";

    public static final String LAST_ACCESS_TIME = "LAST_ACCESS_TIME";

    public static final String CREATION_TIME = "CREATION_TIME";


    public static final String INVALIDATE_SESSION_FLAG = "INVALIDATE_SESSION_FLAG";


    public static final String ASESSION_ID = "ASESSION_ID";

    public static final String SESSION_ID = "SESSION_ID";


    //session related

    public Long getRequestCount();

    // The wrapper types here and on the invalidate flag allow null, so a row without a count or
    // flag reads null rather than 0 or false.
    public void setRequestCount(Long requestCount);

    // user
    public String getUserName();

    public void setUserName(String userName);

    public Date getLastAccessTime();

    public void setLastAccessTime(Date lastAccessTime);

    public Date getCreationTime();

    public void setCreationTime(Date creationTime);

    public Boolean getInvalidateSessionFlag();

    public void setInvalidateSessionFlag(Boolean invalidateSessionFlag);

    // current active Session
    public String getASessionId();

    // The parameter is named sessionId, but it sets the active session id column ASESSION_ID.
    public void setASessionId(String sessionId);

    // all available sessions
    public String getSessionId();

    public void setSessionId(String sessionId);


}
