// Stand-in for the host's constants manager (host API).
package com.atlassian.jira.config;

public interface ConstantsManager {
}
