// Stand-in for Jira's PermissionSchemeManager (host API): the permission schemes of projects.
package com.atlassian.jira.permission;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;

import java.util.Collection;

public interface PermissionSchemeManager {

    Scheme getSchemeFor(Project project);

    Collection<PermissionSchemeEntry> getPermissionSchemeEntries(Scheme scheme, ProjectPermissionKey permissionKey);
}
