// Stand-in for Jira's FieldVisibilityManager (host API): which issue fields are hidden.
package com.atlassian.jira.web;

public interface FieldVisibilityManager {
}
