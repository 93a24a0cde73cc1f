// Stand-in for Jira's ProjectTypeKeys (host API): the keys of the host's project types.
package com.atlassian.jira.project.type;

public final class ProjectTypeKeys {

    public static final ProjectTypeKey SERVICE_DESK = new ProjectTypeKey("service_desk");

    private ProjectTypeKeys() {
    }
}
