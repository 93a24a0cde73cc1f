// Stand-in for the jira-mail-plugin's MailUtility (host API): helper handed to the mail handlers.
package com.atlassian.jira.plugins.mail;

public class MailUtility {

    public MailUtility() {
    }
}
