// Stand-in for the host's watcher manager (host API).
package com.atlassian.jira.issue.watchers;

public interface WatcherManager {
}
