// Stand-in for Jira's ProjectManager (host API): looks up the host's projects.
package com.atlassian.jira.project;

public interface ProjectManager {

    Project getProjectByCurrentKey(String key);

    Project getProjectObjByKey(String key);
}
