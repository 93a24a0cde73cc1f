// Stand-in for com.atlassian.servicedesk.internal.api.search.issue.service.IssueDataService (host API).
package com.atlassian.servicedesk.internal.api.search.issue.service;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.servicedesk.internal.api.search.issue.callback.DataCallback;

public interface IssueDataService {
    void find(ApplicationUser user, Query query, DataCallback callback);
}
