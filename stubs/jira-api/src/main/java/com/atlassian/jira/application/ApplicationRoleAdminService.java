// Stand-in for the host's application role admin service (host API).
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.bc.ServiceOutcome;

public interface ApplicationRoleAdminService {

    ServiceOutcome<ApplicationRole> getRole(ApplicationKey key);
}
