// Stand-in for Jira's GroupManager: groups and direct memberships on cwd_group and cwd_membership.
package standin.host.user;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.cache.request.RequestCache;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import standin.host.HostComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Membership checks read the user's group names (lower case) from the per-request cache
 * {@code usernameToGroupNamesInLowerCase}, keyed by the lower-case user name; writes drop the user's entry.
 */
@HostComponent
public class DbGroupManager implements GroupManager {

    private final RequestCache<String, Set<String>> usernameToGroupNamesInLowerCase = new ThreadRequestCache<>(
            UserStore::lower, userName -> new HashSet<>(UserStore.query("SELECT lower_parent_name FROM cwd_membership"
                    + " WHERE membership_type = 'GROUP_USER' AND lower_child_name = ?", rs -> rs.getString(1), userName)));

    public DbGroupManager() {
    }

    @Override
    public boolean groupExists(String groupName) {
        return UserStore.group(groupName) != null;
    }

    @Override
    public Group getGroup(String groupName) {
        return UserStore.group(groupName);
    }

    @Override
    public Group createGroup(String groupName) throws OperationNotPermittedException, InvalidGroupException {
        if (groupName == null || groupName.isBlank()) {
            throw new InvalidGroupException("A group needs a name");
        }
        if (UserStore.update("INSERT INTO cwd_group (group_name, lower_group_name, active, local, group_type,"
                + " directory_id) VALUES (?, ?, 1, 0, 'GROUP', 1) ON CONFLICT DO NOTHING",
                groupName, UserStore.lower(groupName)) == 0) {
            throw new InvalidGroupException("Group " + groupName + " exists");
        }
        return UserStore.group(groupName);
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, Group group) {
        return user != null && group != null && isUserInGroup(user.getName(), group.getName());
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        return user != null && isUserInGroup(user.getName(), groupName);
    }

    @Override
    public boolean isUserInGroup(String userName, String groupName) {
        // Only direct GROUP_USER rows count here, read once per user and request and then served
        // from the cache, unlike Jira, where membership through nested groups counts too.
        return userName != null && groupName != null
                && usernameToGroupNamesInLowerCase.get(userName).contains(UserStore.lower(groupName));
    }

    @Override
    public int getUsersInGroupCount(Group group) {
        return group == null ? 0 : getUsersInGroupCount(group.getName());
    }

    @Override
    public int getUsersInGroupCount(String groupName) {
        return UserStore.one("SELECT count(*) FROM cwd_user u" + UserStore.MEMBERS_OF_GROUPS, rs -> rs.getInt(1),
                (Object) new String[] {UserStore.lower(groupName)});
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(Group group) {
        return group == null ? new ArrayList<>() : getUsersInGroup(group.getName());
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(String groupName) {
        return new ArrayList<>(UserStore.usersInGroups(List.of(groupName)));
    }

    @Override
    public Collection<String> getUserNamesInGroup(String groupName) {
        return UserStore.query("SELECT u.user_name FROM cwd_user u" + UserStore.MEMBERS_OF_GROUPS
                + " ORDER BY u.lower_user_name", rs -> rs.getString(1), (Object) new String[] {UserStore.lower(groupName)});
    }

    @Override
    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        return user == null ? new ArrayList<>() : UserStore.groupNamesOf(user.getName());
    }

    @Override
    public Collection<String> filterUsersInAllGroupsDirect(Collection<String> userNames, Collection<String> groupNames) {
        Set<String> groups = new HashSet<>(List.of(UserStore.lower(groupNames)));
        Set<String> members = new HashSet<>(UserStore.query("SELECT lower_child_name FROM cwd_membership"
                + " WHERE membership_type = 'GROUP_USER' AND lower_child_name = ANY (?) AND lower_parent_name = ANY (?)"
                + " GROUP BY lower_child_name HAVING count(DISTINCT lower_parent_name) = ?", rs -> rs.getString(1),
                UserStore.lower(userNames), groups.toArray(new String[0]), groups.size()));
        List<String> result = new ArrayList<>();
        for (String userName : userNames) {
            if (groups.isEmpty() || members.contains(UserStore.lower(userName))) {
                result.add(userName);
            }
        }
        return result;
    }

    @Override
    public void addUserToGroup(ApplicationUser user, Group group) throws OperationNotPermittedException {
        DbUser dbUser = user == null ? null : UserStore.userByName(user.getName());
        DbGroup dbGroup = group == null ? null : UserStore.group(group.getName());
        if (dbUser == null || dbGroup == null) {
            throw new OperationNotPermittedException("No such user or group: " + user + ", " + group);
        }
        UserStore.addMembership(dbUser, dbGroup);
        usernameToGroupNamesInLowerCase.remove(dbUser.getName());
    }

    /** Removes the user from the group; false when the user was no member. */
    public boolean removeUserFromGroup(ApplicationUser user, Group group) {
        boolean removed = UserStore.removeMembership(user.getName(), group.getName());
        usernameToGroupNamesInLowerCase.remove(user.getName());
        return removed;
    }
}
