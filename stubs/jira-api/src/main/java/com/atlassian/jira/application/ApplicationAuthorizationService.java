// Stand-in for the host's application access service (host API).
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.user.ApplicationUser;

public interface ApplicationAuthorizationService {

    boolean canUseApplication(ApplicationUser user, ApplicationKey key);

    int getUserCount(ApplicationKey key);
}
