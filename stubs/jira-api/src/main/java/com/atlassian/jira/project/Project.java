// Stand-in for Jira's Project (host API): a project of the host.
package com.atlassian.jira.project;

import com.atlassian.jira.project.type.ProjectTypeKey;

public interface Project {

    Long getId();

    String getKey();

    ProjectTypeKey getProjectTypeKey();
}
