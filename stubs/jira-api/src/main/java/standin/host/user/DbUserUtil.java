// Stand-in for Jira's UserUtil: users of groups and membership changes on cwd_membership.
package standin.host.user;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import standin.host.HostComponent;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Membership changes go through the GroupManager, so its request cache follows them. */
@HostComponent
public class DbUserUtil implements UserUtil {

    private static final Comparator<ApplicationUser> BY_NAME =
            Comparator.comparing(ApplicationUser::getName, String.CASE_INSENSITIVE_ORDER);

    private final GroupManager groupManager;

    public DbUserUtil(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return UserStore.userByKey(userKey);
    }

    @Override
    public Set<ApplicationUser> getAllUsersInGroupNamesUnsorted(Collection<String> groupNames) {
        return new LinkedHashSet<>(UserStore.usersInGroups(groupNames));
    }

    @Override
    public SortedSet<ApplicationUser> getAllUsersInGroupNames(Collection<String> groupNames) {
        SortedSet<ApplicationUser> users = new TreeSet<>(BY_NAME);
        users.addAll(UserStore.usersInGroups(groupNames));
        return users;
    }

    @Override
    public SortedSet<String> getGroupNamesForUser(String userName) {
        return new TreeSet<>(UserStore.groupNamesOf(userName));
    }

    @Override
    public void addUserToGroup(Group group, ApplicationUser user) throws PermissionException, AddException {
        try {
            groupManager.addUserToGroup(user, group);
        } catch (OperationNotPermittedException e) {
            throw new AddException(e.getMessage(), e);
        }
    }

    @Override
    public void removeUserFromGroup(Group group, ApplicationUser user) throws PermissionException, RemoveException {
        if (group == null || user == null) {
            throw new RemoveException("No such user or group: " + user + ", " + group);
        }
        if (groupManager instanceof DbGroupManager) {
            ((DbGroupManager) groupManager).removeUserFromGroup(user, group);
        } else {
            UserStore.removeMembership(user.getName(), group.getName());
        }
    }
}
