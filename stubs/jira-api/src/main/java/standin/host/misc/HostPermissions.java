// Stand-in for Jira's project permissions (PermissionManager, PermissionSchemeManager, ProjectRoleManager): one
// permission scheme for every project and the project roles, from standin/host.properties; role actors added in memory.
package standin.host.misc;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.PermissionSchemeEntry;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.host.HostComponent;

/**
 * Settings: {@code permission.<permission key>=group:<name>,projectrole:<role id>,user:<user key>,...}
 * (the grants of the one scheme); {@code permission.id.<number>=<permission key>} (the numbered
 * permissions); {@code projectrole.<id>=<name>} and {@code projectrole.<id>.actors=group:<name>,
 * user:<user key>,...} (the role's actors in every project; {@link #addRoleActor} adds more for
 * one project). A user holds a permission when a grant names the user, a group of the user, or
 * a role the user or one of the user's groups plays in the project.
 */
@HostComponent
public class HostPermissions implements PermissionManager, PermissionSchemeManager, ProjectRoleManager {

    static final String GROUP_ACTOR = "atlassian-group-role-actor";
    static final String USER_ACTOR = "atlassian-user-role-actor";

    private final GroupManager groupManager;
    private final Scheme scheme = new Scheme();
    private final Map<String, Set<RoleActor>> addedActors = new ConcurrentHashMap<>();

    public HostPermissions(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    /** Makes a group ("group") or a user ("user", by key) an actor of a role in one project. */
    public void addRoleActor(Long roleId, Project project, String type, String parameter) {
        addedActors.computeIfAbsent(roleId + "/" + project.getId(), key -> ConcurrentHashMap.newKeySet())
                .add(actor(type, parameter));
    }

    @Override
    public Scheme getSchemeFor(Project project) {
        return project == null ? null : scheme;
    }

    @Override
    public Collection<PermissionSchemeEntry> getPermissionSchemeEntries(Scheme scheme, ProjectPermissionKey permissionKey) {
        List<PermissionSchemeEntry> entries = new ArrayList<>();
        if (scheme == this.scheme) {
            for (String grant : HostProperties.list("permission." + permissionKey)) {
                String[] typeAndParameter = grant.split(":", 2);
                entries.add(new PermissionSchemeEntry(typeAndParameter[0], typeAndParameter[1]));
            }
        }
        return entries;
    }

    @Override
    public ProjectRole getProjectRole(Long id) {
        String name = HostProperties.get("projectrole." + id, null);
        return name == null ? null : new Role(id, name);
    }

    @Override
    public ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project) {
        // Only a role made by getProjectRole works here: any other ProjectRole fails this cast
        // with a ClassCastException, while Jira accepts any ProjectRole.
        Long roleId = ((Role) projectRole).id;
        Set<RoleActor> actors = new LinkedHashSet<>();
        for (String actor : HostProperties.list("projectrole." + roleId + ".actors")) {
            String[] typeAndParameter = actor.split(":", 2);
            actors.add(actor(typeAndParameter[0], typeAndParameter[1]));
        }
        actors.addAll(addedActors.getOrDefault(roleId + "/" + project.getId(), Set.of()));
        return () -> actors;
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        return issue != null && hasPermission(permissionKey, issue.getProjectObject(), user);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user, boolean issueCreation) {
        // The issueCreation flag is ignored, so a check for an issue being created is the same as
        // a check on the project, unlike Jira, which takes the flag into account.
        return hasPermission(permissionKey, project, user);
    }

    @Override
    public boolean hasPermission(int permissionId, Project project, ApplicationUser user) {
        // The number-to-key mapping comes only from the settings, not from Jira's built-in
        // numbered permissions, so a number without a setting always gives false.
        String key = HostProperties.get("permission.id." + permissionId, null);
        return key != null && hasPermission(new ProjectPermissionKey(key), project, user);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        if (project == null || user == null || !user.isActive()) {
            return false;
        }
        for (PermissionSchemeEntry entry : getPermissionSchemeEntries(getSchemeFor(project), permissionKey)) {
            switch (entry.getType()) {
                case "group":
                    if (groupManager.isUserInGroup(user, entry.getParameter())) {
                        return true;
                    }
                    break;
                case "user":
                    if (entry.getParameter().equals(user.getKey())) {
                        return true;
                    }
                    break;
                case "projectrole":
                    ProjectRole role = getProjectRole(Long.valueOf(entry.getParameter()));
                    if (role != null && playsRole(user, role, project)) {
                        return true;
                    }
                    break;
                // Only group, user and projectrole grants are checked; Jira also grants through
                // other types, such as reporter, assignee or project lead, and these never grant
                // here.
                default:
                    break;
            }
        }
        return false;
    }

    private boolean playsRole(ApplicationUser user, ProjectRole role, Project project) {
        for (RoleActor actor : getProjectRoleActors(role, project).getRoleActors()) {
            if (GROUP_ACTOR.equals(actor.getType()) ? groupManager.isUserInGroup(user, actor.getParameter())
                    : actor.getParameter().equals(user.getKey())) {
                return true;
            }
        }
        return false;
    }

    private static RoleActor actor(String type, String parameter) {
        return new Actor("group".equals(type) ? GROUP_ACTOR : USER_ACTOR, parameter);
    }

    private static final class Role implements ProjectRole {
        private final Long id;
        private final String name;

        Role(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Role && id.equals(((Role) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    private static final class Actor implements RoleActor {
        private final String type;
        private final String parameter;

        Actor(String type, String parameter) {
            this.type = type;
            this.parameter = parameter;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getParameter() {
            return parameter;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Actor && type.equals(((Actor) o).type) && parameter.equals(((Actor) o).parameter);
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + parameter.hashCode();
        }
    }
}
