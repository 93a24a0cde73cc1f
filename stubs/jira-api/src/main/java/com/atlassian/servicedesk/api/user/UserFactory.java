// Stand-in for com.atlassian.servicedesk.api.user.UserFactory (host API).
package com.atlassian.servicedesk.api.user;

import com.atlassian.jira.user.ApplicationUser;

public interface UserFactory {
    CheckedUser wrap(ApplicationUser user);
}
