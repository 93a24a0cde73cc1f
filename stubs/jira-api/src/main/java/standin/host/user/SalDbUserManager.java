// Stand-in for SAL's UserManager: the remote user, administrators and password checks on cwd_user.
package standin.host.user;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import standin.host.HostComponent;

/** Administrators are the members of jira-administrators; a successful login is recorded as login.lastLoginMillis. */
@HostComponent
public class SalDbUserManager implements UserManager {

    static final String ADMINISTRATORS = "jira-administrators";

    private final JiraAuthenticationContext authenticationContext;
    private final GroupManager groupManager;

    public SalDbUserManager(JiraAuthenticationContext authenticationContext, GroupManager groupManager) {
        this.authenticationContext = authenticationContext;
        this.groupManager = groupManager;
    }

    @Override
    public UserKey getRemoteUserKey() {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        return user == null ? null : new UserKey(user.getKey());
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        ApplicationUser user = userKey == null ? null : UserStore.userByKey(userKey.getStringValue());
        return user != null && user.isActive() && groupManager.isUserInGroup(user, ADMINISTRATORS);
    }

    /** True when the user exists, is active and the password equals its credential. */
    @Override
    public boolean authenticate(String username, String password) {
        DbUser user = UserStore.userByName(username);
        if (user == null || !user.isActive() || password == null) {
            return false;
        }
        String credential = UserStore.one("SELECT credential FROM cwd_user WHERE id = ?", rs -> rs.getString(1),
                user.getId());
        if (!password.equals(credential)) {
            return false;
        }
        UserStore.setAttribute(user, "login.lastLoginMillis", String.valueOf(System.currentTimeMillis()));
        return true;
    }
}
