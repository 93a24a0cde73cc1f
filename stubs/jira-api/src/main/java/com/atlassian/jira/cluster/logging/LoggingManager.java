// Stand-in for the host's logging manager (host API).
package com.atlassian.jira.cluster.logging;

public interface LoggingManager {

    void setLogLevel(String loggerName, String levelName);
}
