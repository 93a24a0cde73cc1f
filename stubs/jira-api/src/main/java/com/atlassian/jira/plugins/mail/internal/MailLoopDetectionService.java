// Stand-in for the jira-mail-plugin's MailLoopDetectionService (host API): spots mail loops.
package com.atlassian.jira.plugins.mail.internal;

public interface MailLoopDetectionService {
}
