// Stand-in for the jira-mail-plugin's MessageHandlerFactory (host API): makes the delegate mail handlers.
package com.atlassian.jira.plugins.mail.handlers.factory;

import com.atlassian.jira.plugins.mail.handlers.CreateIssueHandler;
import com.atlassian.jira.plugins.mail.handlers.FullCommentHandler;
import com.atlassian.jira.plugins.mail.handlers.NonQuotedCommentHandler;

public interface MessageHandlerFactory {

    CreateIssueHandler newCreateIssueHandler();

    FullCommentHandler newFullCommentHandler();

    NonQuotedCommentHandler newNonQuotedCommentHandler();
}
