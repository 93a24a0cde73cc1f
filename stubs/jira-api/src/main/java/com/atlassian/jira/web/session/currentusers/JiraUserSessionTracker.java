// Stand-in for Jira's JiraUserSessionTracker (host API): base of the trackers of user sessions.
package com.atlassian.jira.web.session.currentusers;

import java.util.Comparator;
import java.util.Date;

public class JiraUserSessionTracker {

    /** Oldest access first; sessions without an access time come first. */
    public static final Comparator<JiraUserSession> BY_LAST_ACCESS_TIME =
            Comparator.comparing(JiraUserSession::getLastAccessTime, Comparator.nullsFirst(Comparator.<Date>naturalOrder()));

    public JiraUserSessionTracker() {
    }
}
