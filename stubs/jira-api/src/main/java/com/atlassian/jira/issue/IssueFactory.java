// Stand-in for the host's issue factory (host API).
package com.atlassian.jira.issue;

public interface IssueFactory {
}
