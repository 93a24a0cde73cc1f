// Stand-in for the host's event marker (host API).
package com.atlassian.jira.event;

public interface JiraEvent {
}
