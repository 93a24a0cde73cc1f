// Stand-in for Jira's application roles (ApplicationRoleManager, ApplicationAuthorizationService): roles, their groups and seats from standin/host.properties.
package standin.host.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import standin.host.HostComponent;
import standin.host.misc.HostProperties;

/**
 * A role exists for each {@code role.<application key>.groups} setting; {@code role.<key>.seats} is
 * its seat count (-1 unlimited). A user has a role when a member of one of its groups; the user
 * count of a role is the number of active users in its groups.
 */
@HostComponent
public class HostApplicationRoles implements ApplicationRoleManager, ApplicationAuthorizationService {

    private final GroupManager groupManager;
    private final Map<ApplicationKey, Role> roles = new LinkedHashMap<>();

    public HostApplicationRoles(GroupManager groupManager) {
        this.groupManager = groupManager;
        // Roles are read from the settings once, when this manager is built, while Jira's
        // application roles follow its installed licences; a setting changed later adds or alters
        // no role.
        for (String name : HostProperties.names("role.")) {
            if (name.endsWith(".groups")) {
                ApplicationKey key = ApplicationKey.valueOf(name.substring("role.".length(), name.length() - ".groups".length()));
                roles.put(key, new Role(key, HostProperties.list(name),
                        Integer.parseInt(HostProperties.get("role." + key.value() + ".seats", "-1"))));
            }
        }
    }

    @Override
    public Option<ApplicationRole> getRole(ApplicationKey key) {
        return Option.option(roles.get(key));
    }

    @Override
    public Set<ApplicationRole> getRoles() {
        return new LinkedHashSet<>(roles.values());
    }

    @Override
    public Set<ApplicationRole> getRolesForUser(ApplicationUser user) {
        return roles.values().stream().filter(role -> role.hasMember(user)).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The roles that take a seat for the user: those it has while active. */
    @Override
    public Set<ApplicationRole> getOccupiedLicenseRolesForUser(ApplicationUser user) {
        return user != null && user.isActive() ? getRolesForUser(user) : new LinkedHashSet<>();
    }

    @Override
    public boolean canUseApplication(ApplicationUser user, ApplicationKey key) {
        Role role = roles.get(key);
        return role != null && user != null && user.isActive() && role.hasMember(user);
    }

    @Override
    public int getUserCount(ApplicationKey key) {
        Role role = roles.get(key);
        return role == null ? 0 : role.activeUserKeys().size();
    }

    private final class Role implements ApplicationRole {
        private final ApplicationKey key;
        private final List<String> groupNames;
        private final int seats;

        Role(ApplicationKey key, List<String> groupNames, int seats) {
            this.key = key;
            this.groupNames = groupNames;
            this.seats = seats;
        }

        @Override
        public ApplicationKey getKey() {
            return key;
        }

        @Override
        public int getNumberOfSeats() {
            return seats;
        }

        /** The role's groups that exist. */
        @Override
        public Set<Group> getGroups() {
            Set<Group> groups = new LinkedHashSet<>();
            for (String name : groupNames) {
                Group group = groupManager.getGroup(name);
                if (group != null) {
                    groups.add(group);
                }
            }
            return groups;
        }

        boolean hasMember(ApplicationUser user) {
            return user != null && groupNames.stream().anyMatch(name -> groupManager.isUserInGroup(user, name));
        }

        Set<String> activeUserKeys() {
            Set<String> keys = new LinkedHashSet<>();
            for (String name : groupNames) {
                for (ApplicationUser user : groupManager.getUsersInGroup(name)) {
                    if (user.isActive()) {
                        keys.add(user.getKey());
                    }
                }
            }
            return keys;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Role && key.equals(((Role) o).key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return key.value() + groupNames + " seats=" + seats;
        }
    }
}
