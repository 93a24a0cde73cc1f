// Stand-in for Jira's ProjectRole (host API): a role users and groups play in projects.
package com.atlassian.jira.security.roles;

public interface ProjectRole {

    String getName();
}
