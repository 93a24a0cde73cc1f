// Stand-in for the host's custom field manager (host API).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldManager {

    CustomField getCustomFieldObjectByName(String name);
}
