// Stand-in for the host's issue (host API).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Jira's Issue has far more getters, e.g. getSummary.
 */
public interface Issue {

    Issue getParentObject();

    Project getProjectObject();

    ApplicationUser getAssignee();

    ApplicationUser getCreator();

    ApplicationUser getReporter();

    Long getId();

    Object getCustomFieldValue(CustomField field);

    String getAssigneeId();

    String getKey();
}
