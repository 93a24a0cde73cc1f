// Stand-in for Jira's UserManager: users by key and by name from cwd_user and app_user.
package standin.host.user;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import standin.host.HostComponent;

@HostComponent
public class DbUserManager implements UserManager {

    public DbUserManager() {
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return UserStore.userByKey(userKey);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return UserStore.userByName(userName);
    }
}
