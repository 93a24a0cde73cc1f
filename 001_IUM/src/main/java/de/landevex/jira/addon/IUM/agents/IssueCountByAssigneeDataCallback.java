/*
 * Counts indexed issues per assignee for the Service Desk issue data service. The service asks for
 * the fields in getFields, reports each field value through fieldData, and ends each issue with
 * documentComplete. The assignee held from fieldData is counted in documentComplete and then
 * cleared. For example, issues assigned to a, a and b give {a=2, b=1}.
 */
package de.landevex.jira.addon.IUM.agents;

import com.atlassian.servicedesk.internal.api.search.issue.callback.DataCallback;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public class IssueCountByAssigneeDataCallback implements DataCallback {
    /**
     * The only index field requested, and the only name fieldData reacts to.
     */
    private Set<String> fields = ImmutableSet.of("issue_assignee");
    private String assignee;
    private Map<String, Long> assigneeToIssueCount = Maps.newHashMap();

    @Override
    public Set<String> getFields() {
        return fields;
    }

    @Override
    public void fieldData(Long issueId, String issueKey, String fieldName, String data) {
        if ("issue_assignee".equals(fieldName)) {
            assignee = data;
        }
    }

    @Override
    public void documentComplete(Long issueId, String issueKey) {
        // An issue is counted only when an assignee value has been seen for it.
        if (assignee != null) {
            // The first issue for an assignee starts the count at 1.
            long count = assigneeToIssueCount.getOrDefault(assignee, 0L) + 1;
            assigneeToIssueCount.put(assignee, count);
        }
        // Clearing stops an issue without an assignee value from inheriting the previous issue's
        // assignee.
        assignee = null;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Long> getCounts() {
        return assigneeToIssueCount;
    }

}
