package de.landevex.jira.addon.IUM.servlet.filter;

import java.util.List;

/**
 * JSON body of the user picker search: the users, a footer text and the number of users found.
 */
public class UserPickerResultsBean {

    private final List<UserPickerUser> users;
    private final String footer;
    private final Integer total;

    public UserPickerResultsBean(List<UserPickerUser> users, String footer, Integer total) {
        this.users = users;
        this.footer = footer;
        this.total = total;
    }

    public List<UserPickerUser> getUsers() {
        return users;
    }

    public String getFooter() {
        return footer;
    }

    public Integer getTotal() {
        return total;
    }
}
