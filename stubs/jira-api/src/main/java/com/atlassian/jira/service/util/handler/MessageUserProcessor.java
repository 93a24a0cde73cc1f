// Stand-in for Jira's MessageUserProcessor (host API): finds the users of a mail.
package com.atlassian.jira.service.util.handler;

public interface MessageUserProcessor {
}
