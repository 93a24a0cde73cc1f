// Stand-in for the host's changeable issue (host API).
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue {
}
