// Stand-in for the host's custom field (host API).
package com.atlassian.jira.issue.fields;

public interface CustomField {
}
