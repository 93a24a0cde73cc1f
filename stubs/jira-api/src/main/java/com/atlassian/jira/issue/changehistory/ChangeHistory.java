// Stand-in for the host's change history entry of an issue (host API).
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.history.ChangeItemBean;
import java.util.List;

/** One change of an issue: who made it and the fields it changed. */
public class ChangeHistory {

    private final String authorKey;
    private final List<ChangeItemBean> changeItemBeans;

    public ChangeHistory(String authorKey, List<ChangeItemBean> changeItemBeans) {
        this.authorKey = authorKey;
        this.changeItemBeans = changeItemBeans;
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public List<ChangeItemBean> getChangeItemBeans() {
        return changeItemBeans;
    }
}
