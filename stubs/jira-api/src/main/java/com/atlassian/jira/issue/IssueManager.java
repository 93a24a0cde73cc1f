// Stand-in for the host's issue manager (host API).
package com.atlassian.jira.issue;

public interface IssueManager {

    MutableIssue getIssueByCurrentKey(String key);

    MutableIssue getIssueObject(String key);
}
