// Stand-in for the host's application properties (host API).
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {

    String getString(String key);
}
