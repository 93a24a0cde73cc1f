// Stand-in for Jira's ApplicationUsers (host API): static helpers for users.
package com.atlassian.jira.user;

public final class ApplicationUsers {

    private ApplicationUsers() {
    }

    /** The user's key, null for no user. */
    public static String getKeyFor(ApplicationUser user) {
        return user == null ? null : user.getKey();
    }
}
