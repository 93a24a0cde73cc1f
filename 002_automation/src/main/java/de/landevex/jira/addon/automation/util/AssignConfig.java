package de.landevex.jira.addon.automation.util;

import java.util.List;

/**
 * The users named by an assign component (user list, assignee, copy-from-issue source) or by the
 * assignee operation of a create, edit or transition component (a specific user, a smart value or
 * a copy source). Filled by IUMHelper.
 */
public class AssignConfig {

    private List<String> userList;
    private String assignee;
    private String issueToCopy;
    private String jiraUser;
    private String smartUser;
    private String copyUser;

    public List<String> getUserList() {
        return userList;
    }

    public void setUserList(List<String> userList) {
        this.userList = userList;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getIssueToCopy() {
        return issueToCopy;
    }

    public void setIssueToCopy(String issueToCopy) {
        this.issueToCopy = issueToCopy;
    }

    public String getJiraUser() {
        return jiraUser;
    }

    public void setJiraUser(String jiraUser) {
        this.jiraUser = jiraUser;
    }

    public String getSmartUser() {
        return smartUser;
    }

    public void setSmartUser(String smartUser) {
        this.smartUser = smartUser;
    }

    public String getCopyUser() {
        return copyUser;
    }

    public void setCopyUser(String copyUser) {
        this.copyUser = copyUser;
    }
}
