// Stand-in for com.atlassian.servicedesk.api.ServiceDeskService (host API).
package com.atlassian.servicedesk.api;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import io.atlassian.fugue.Either;

/**
 * Has one method only, unlike the library's ServiceDeskService.
 */
public interface ServiceDeskService {
    Either<AnError, ServiceDesk> getServiceDeskForProject(ApplicationUser user, Project project);
}
