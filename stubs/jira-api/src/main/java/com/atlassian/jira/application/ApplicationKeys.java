// Stand-in for the host's application key constants (host API).
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

public final class ApplicationKeys {

    public static final ApplicationKey CORE = ApplicationKey.valueOf("jira-core");
    public static final ApplicationKey SERVICE_DESK = ApplicationKey.valueOf("jira-servicedesk");
    public static final ApplicationKey SOFTWARE = ApplicationKey.valueOf("jira-software");

    private ApplicationKeys() {
    }
}
