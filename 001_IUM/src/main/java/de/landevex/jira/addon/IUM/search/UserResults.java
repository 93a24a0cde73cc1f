package de.landevex.jira.addon.IUM.search;

import com.atlassian.jira.rest.v2.issue.UserBean;

import java.util.List;

/**
 * JSON body of the assignee search: the users found.
 */
public class UserResults {

    private final List<UserBean> users;

    public UserResults(List<UserBean> users) {
        this.users = users;
    }

    public List<UserBean> getUsers() {
        return users;
    }
}
