// Stand-in for Jira's ApplicationRoleAdminService: the application roles of the role manager, as service outcomes.
package standin.host.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleAdminService;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.util.ErrorCollection;

import standin.host.HostComponent;

@HostComponent
public class HostApplicationRoleAdminService implements ApplicationRoleAdminService {

    private final ApplicationRoleManager applicationRoleManager;

    public HostApplicationRoleAdminService(ApplicationRoleManager applicationRoleManager) {
        this.applicationRoleManager = applicationRoleManager;
    }

    /** The role, or an invalid outcome when the host has no role of that key. */
    @Override
    public ServiceOutcome<ApplicationRole> getRole(ApplicationKey key) {
        ErrorCollection errors = new ErrorCollection();
        ApplicationRole role = applicationRoleManager.getRole(key).getOrNull();
        if (role == null) {
            errors.addErrorMessage("No application role " + key);
        }
        return ServiceOutcome.of(role, errors);
    }
}
