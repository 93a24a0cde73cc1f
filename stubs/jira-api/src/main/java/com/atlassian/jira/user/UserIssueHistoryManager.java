// Stand-in for Jira's UserIssueHistoryManager (host API): the issues a user viewed.
package com.atlassian.jira.user;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface UserIssueHistoryManager {

    List<Issue> getShortIssueHistory(ApplicationUser user);

    List<UserHistoryItem> getFullIssueHistoryWithoutPermissionChecks(ApplicationUser user);
}
