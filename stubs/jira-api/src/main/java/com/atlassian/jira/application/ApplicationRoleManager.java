// Stand-in for the host's application role manager (host API).
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.user.ApplicationUser;
import io.atlassian.fugue.Option;
import java.util.Set;

public interface ApplicationRoleManager {

    Option<ApplicationRole> getRole(ApplicationKey key);

    Set<ApplicationRole> getOccupiedLicenseRolesForUser(ApplicationUser user);

    Set<ApplicationRole> getRoles();

    Set<ApplicationRole> getRolesForUser(ApplicationUser user);
}
