// Stand-in for Jira's IssueCreationHelperBean (host API): helper for issue creation.
package com.atlassian.jira.web.action.issue;

public interface IssueCreationHelperBean {
}
