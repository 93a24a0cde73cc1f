// Stand-in for the host's avatar (host API).
package com.atlassian.jira.avatar;

public interface Avatar {

    enum Size {
        SMALL,
        MEDIUM,
        LARGE
    }
}
