// Stand-in for the host's issue updater (host API).
package com.atlassian.jira.issue.util;

public interface IssueUpdater {
}
