// Stand-in for Jira's ProjectRoleActors (host API): who plays a role in one project.
package com.atlassian.jira.security.roles;

import java.util.Set;

public interface ProjectRoleActors {

    Set<RoleActor> getRoleActors();
}
