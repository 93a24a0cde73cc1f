// Stand-in for com.atlassian.servicedesk.api.user.CheckedUser (host API).
package com.atlassian.servicedesk.api.user;

import com.atlassian.jira.user.ApplicationUser;

public interface CheckedUser {
    String getKey();

    String getName();

    ApplicationUser forJIRA();
}
