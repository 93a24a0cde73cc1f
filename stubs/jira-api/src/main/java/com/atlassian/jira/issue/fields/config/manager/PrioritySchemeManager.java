// Stand-in for the host's priority scheme manager (host API).
package com.atlassian.jira.issue.fields.config.manager;

public interface PrioritySchemeManager {
}
