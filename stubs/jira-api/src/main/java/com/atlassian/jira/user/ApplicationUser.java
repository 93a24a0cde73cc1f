// Stand-in for Jira's ApplicationUser (host API): a user of the host.
package com.atlassian.jira.user;

public interface ApplicationUser {

    String getKey();

    String getName();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
