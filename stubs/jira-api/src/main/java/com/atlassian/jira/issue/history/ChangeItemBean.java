// Stand-in for the host's changed field of an issue change (host API).
package com.atlassian.jira.issue.history;

/** One changed field: its name and the values before and after. */
public class ChangeItemBean {

    private final String field;
    private final String from;
    private final String to;

    public ChangeItemBean(String field, String from, String to) {
        this.field = field;
        this.from = from;
        this.to = to;
    }

    public String getField() {
        return field;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
