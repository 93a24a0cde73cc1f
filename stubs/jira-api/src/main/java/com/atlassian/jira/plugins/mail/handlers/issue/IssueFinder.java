// Stand-in for the jira-mail-plugin's IssueFinder (host API): finds the issue a mail refers to.
package com.atlassian.jira.plugins.mail.handlers.issue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueFinder {

    private static final Pattern ISSUE_KEY = Pattern.compile("(?<![A-Za-z0-9_])([A-Za-z][A-Za-z0-9_]*-[0-9]+)");

    public IssueFinder() {
    }

    /** The first existing issue whose key appears in the text. */
    public Optional<Issue> findIssueObjectInString(String text) {
        if (text == null) {
            return Optional.empty();
        }
        Matcher matcher = ISSUE_KEY.matcher(text);
        while (matcher.find()) {
            Issue issue = ComponentAccessor.getIssueManager().getIssueObject(matcher.group(1).toUpperCase(Locale.ROOT));
            if (issue != null) {
                return Optional.of(issue);
            }
        }
        return Optional.empty();
    }
}
