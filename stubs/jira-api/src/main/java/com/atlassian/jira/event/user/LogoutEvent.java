// Stand-in for the host's logout event (host API).
package com.atlassian.jira.event.user;

import com.atlassian.jira.user.ApplicationUser;

public final class LogoutEvent {

    private final ApplicationUser user;

    public LogoutEvent(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
