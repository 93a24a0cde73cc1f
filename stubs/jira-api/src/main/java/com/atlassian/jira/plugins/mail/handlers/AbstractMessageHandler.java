// Stand-in for the jira-mail-plugin's base of mail handlers (host API): params, logger, sender and issue lookup.
package com.atlassian.jira.plugins.mail.handlers;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugins.mail.handlers.issue.IssueFinder;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.service.util.handler.MessageHandlerExecutionMonitor;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Holds the handler's params (set by {@link #init}); {@code deleteEmail} is the value of the
 * "deleteEmail" param and is what a handler answers for mail it does not handle.
 */
public abstract class AbstractMessageHandler implements MessageHandler {

    protected final Logger log = Logger.getLogger(getClass());
    protected Map<String, String> params = new HashMap<>();
    protected boolean deleteEmail;

    @Override
    public void init(Map<String, String> params, MessageHandlerErrorCollector errorCollector) {
        this.params = params != null ? params : new HashMap<>();
        this.deleteEmail = Boolean.parseBoolean(this.params.get("deleteEmail"));
    }

    /** Mail without a sender cannot be handled. */
    protected boolean canHandleMessage(Message message, MessageHandlerExecutionMonitor monitor) throws MessagingException {
        Address[] from = message.getFrom();
        return from != null && from.length > 0;
    }

    /** The first user whose e-mail address is a sender address of the mail, or null. */
    protected ApplicationUser getReporter(Message message, MessageHandlerContext context) throws MessagingException {
        Address[] from = message.getFrom();
        if (from == null) {
            return null;
        }
        for (Address address : from) {
            String email = address instanceof InternetAddress ? ((InternetAddress) address).getAddress() : address.toString();
            for (ApplicationUser user : ComponentAccessor.getComponent(UserSearchService.class).findUsersByEmail(email)) {
                return user;
            }
        }
        return null;
    }

    /** The issue named in the In-Reply-To header of the mail, or null. */
    protected Issue getAssociatedIssue(Message message) {
        try {
            String[] inReplyTo = message.getHeader("In-Reply-To");
            if (inReplyTo != null) {
                for (String messageId : inReplyTo) {
                    Issue issue = new IssueFinder().findIssueObjectInString(messageId).orElse(null);
                    if (issue != null) {
                        return issue;
                    }
                }
            }
        } catch (MessagingException e) {
            log.warn("Cannot read In-Reply-To: " + e.getMessage());
        }
        return null;
    }
}
