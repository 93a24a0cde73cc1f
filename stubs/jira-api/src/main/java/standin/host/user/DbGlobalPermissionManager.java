// Stand-in for Jira's GlobalPermissionManager: ADMINISTER and SYSTEM_ADMIN are held by the members of
// jira-administrators, as on a new Jira.
package standin.host.user;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import standin.host.HostComponent;

@HostComponent
public class DbGlobalPermissionManager implements GlobalPermissionManager {

    private final GroupManager groupManager;

    public DbGlobalPermissionManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    /** Only ADMINISTER and SYSTEM_ADMIN are granted, to active members of jira-administrators. */
    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        return (GlobalPermissionKey.ADMINISTER.equals(permissionKey) || GlobalPermissionKey.SYSTEM_ADMIN.equals(permissionKey))
                && user != null && user.isActive()
                && groupManager.isUserInGroup(user, SalDbUserManager.ADMINISTRATORS);
    }
}
