// Stand-in for the host's change history manager (host API).
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import java.util.List;

public interface ChangeHistoryManager {

    List<ChangeHistory> getChangeHistories(Issue issue);
}
