// Stand-in for the host's product licence (host API).
package com.atlassian.extras.api.jira;

public interface JiraLicense {

    boolean isUnlimitedNumberOfUsers();

    int getMaximumNumberOfUsers();
}
