// Stand-in for Jira's RoleActor (host API): a user or group playing a project role.
package com.atlassian.jira.security.roles;

public interface RoleActor {

    /** The kind of actor (user or group). */
    String getType();

    /** The user key or group name. */
    String getParameter();
}
