// Stand-in for Jira's ProjectRoleManager (host API): project roles and their actors.
package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;

public interface ProjectRoleManager {

    ProjectRole getProjectRole(Long id);

    ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project);
}
