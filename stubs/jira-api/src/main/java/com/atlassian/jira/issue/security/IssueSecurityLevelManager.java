// Stand-in for the host's issue security level manager (host API).
package com.atlassian.jira.issue.security;

public interface IssueSecurityLevelManager {
}
