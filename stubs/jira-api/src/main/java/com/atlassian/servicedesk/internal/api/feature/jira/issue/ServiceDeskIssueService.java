// Stand-in for com.atlassian.servicedesk.internal.api.feature.jira.issue.ServiceDeskIssueService (host API).
package com.atlassian.servicedesk.internal.api.feature.jira.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.servicedesk.api.user.CheckedUser;

import java.util.List;

public interface ServiceDeskIssueService {
    List<Issue> getPagedAssignedAndUnresolvedIssues(CheckedUser user, Project project, List<CheckedUser> assignees, int limit);
}
