// Stand-in for Jira's PermissionSchemeEntry (host API): one grant of a permission scheme.
package com.atlassian.jira.permission;

public class PermissionSchemeEntry {

    private final String type;
    private final String parameter;

    public PermissionSchemeEntry(String type, String parameter) {
        this.type = type;
        this.parameter = parameter;
    }

    public String getType() {
        return type;
    }

    public String getParameter() {
        return parameter;
    }
}
