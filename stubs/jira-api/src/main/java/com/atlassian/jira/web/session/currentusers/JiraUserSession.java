// Stand-in for Jira's JiraUserSession (host API): one tracked user session.
package com.atlassian.jira.web.session.currentusers;

import java.util.Date;

public interface JiraUserSession {

    Date getLastAccessTime();
}
