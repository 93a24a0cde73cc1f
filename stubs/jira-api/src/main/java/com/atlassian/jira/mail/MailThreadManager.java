// Stand-in for Jira's MailThreadManager (host API): links mail threads to issues.
package com.atlassian.jira.mail;

public interface MailThreadManager {
}
