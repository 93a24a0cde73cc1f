// Stand-in for Jira's REST GroupJsonBean (host API): a group in a REST answer.
package com.atlassian.jira.rest.v2.issue;

public class GroupJsonBean {

    private final String name;

    public GroupJsonBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
