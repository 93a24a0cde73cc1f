// Stand-in for the service desk's services (ServiceDeskService, UserFactory, UserSearchManager,
// ServiceDeskLicenseAndPermissionService): service desks are the service_desk projects of the host.
package standin.host.misc;

import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.type.ProjectTypeKeys;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.AnError;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.user.CheckedUser;
import com.atlassian.servicedesk.api.user.UserFactory;
import com.atlassian.servicedesk.internal.api.search.user.UserSearchManager;
import com.atlassian.servicedesk.internal.api.user.permission.ServiceDeskLicenseAndPermissionService;

import io.atlassian.fugue.Either;

import java.util.stream.Stream;

import standin.host.HostComponent;

@HostComponent
public class HostServiceDesk implements ServiceDeskService, UserFactory, UserSearchManager, ServiceDeskLicenseAndPermissionService {

    private final UserSearchService userSearchService;
    private final GlobalPermissionManager globalPermissionManager;

    public HostServiceDesk(UserSearchService userSearchService, GlobalPermissionManager globalPermissionManager) {
        this.userSearchService = userSearchService;
        this.globalPermissionManager = globalPermissionManager;
    }

    /** The service desk of a service_desk project; an error for any other project. */
    @Override
    public Either<AnError, ServiceDesk> getServiceDeskForProject(ApplicationUser user, Project project) {
        // The user argument is ignored, so any user gets the service desk of any service_desk
        // project; the Service Desk API instead returns an error when the user lacks permission
        // for that project.
        if (project == null || !ProjectTypeKeys.SERVICE_DESK.equals(project.getProjectTypeKey())) {
            AnError error = new AnError() {
                @Override
                public String toString() {
                    return "no service desk for project " + project;
                }
            };
            return Either.left(error);
        }
        ServiceDesk serviceDesk = new ServiceDesk() {
            @Override
            public String toString() {
                return "service desk of " + project.getKey();
            }
        };
        return Either.right(serviceDesk);
    }

    @Override
    public CheckedUser wrap(ApplicationUser user) {
        if (user == null) {
            return null;
        }
        return new CheckedUser() {
            @Override
            public String getKey() {
                return user.getKey();
            }

            @Override
            public String getName() {
                return user.getName();
            }

            @Override
            public ApplicationUser forJIRA() {
                return user;
            }
        };
    }

    /** The users the host's user search finds. */
    @Override
    public Stream<ApplicationUser> search(String query, UserSearchParams params) {
        return userSearchService.findUsers(query, params).stream();
    }

    @Override
    public boolean canAdministerJIRA(CheckedUser user) {
        return user != null && globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user.forJIRA());
    }
}
