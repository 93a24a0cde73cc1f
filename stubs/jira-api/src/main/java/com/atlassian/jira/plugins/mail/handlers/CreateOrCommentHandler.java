// Stand-in for the jira-mail-plugin's CreateOrCommentHandler (host API): comments on the issue a mail names, else creates one.
package com.atlassian.jira.plugins.mail.handlers;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.mau.MauEventService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.mail.MailLoggingManager;
import com.atlassian.jira.mail.MailThreadManager;
import com.atlassian.jira.plugins.mail.MailUtility;
import com.atlassian.jira.plugins.mail.handlers.factory.MessageHandlerFactory;
import com.atlassian.jira.plugins.mail.handlers.fingerprint.FingerprintChecker;
import com.atlassian.jira.plugins.mail.handlers.issue.IssueFinder;
import com.atlassian.jira.plugins.mail.internal.MailLoopDetectionService;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.service.util.handler.MessageUserProcessor;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Params: "project" (key of the project new issues go to), "stripquotes" (any value but "false"
 * comments without the quoted text), "deleteEmail".
 */
public class CreateOrCommentHandler extends AbstractMessageHandler {

    protected String projectKey;
    protected String stripquotes;

    private final MessageHandlerFactory messageHandlerFactory;
    private final IssueFinder issueFinder;

    public CreateOrCommentHandler(UserManager userManager, ApplicationProperties applicationProperties,
                                  MailLoggingManager mailLoggingManager, MessageUserProcessor messageUserProcessor,
                                  PermissionManager permissionManager, UserKeyService userKeyService,
                                  MauEventService mauEventService, MailLoopDetectionService mailLoopDetectionService,
                                  MailThreadManager mailThreadManager, I18nHelper i18nHelper,
                                  MessageHandlerFactory messageHandlerFactory, FingerprintChecker fingerprintChecker,
                                  IssueFinder issueFinder, MailUtility mailUtility) {
        this.messageHandlerFactory = messageHandlerFactory;
        this.issueFinder = issueFinder;
    }

    /**
     * Only project, stripquotes and deleteEmail are read here; catchemail and bulk, which Jira's
     * handler honours, have no effect.
     */
    @Override
    public void init(Map<String, String> params, MessageHandlerErrorCollector errorCollector) {
        super.init(params, errorCollector);
        projectKey = this.params.get("project");
        stripquotes = this.params.get("stripquotes");
    }

    /**
     * Mail is refused only when it has no sender; Jira's handler also skips mail it sent itself,
     * using the fingerprint checker this stub drops.
     */
    @Override
    public boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException {
        if (!canHandleMessage(message, context.getMonitor())) {
            return deleteEmail;
        }
        Issue issue = issueFinder.findIssueObjectInString(message.getSubject()).orElseGet(() -> getAssociatedIssue(message));
        MessageHandler delegate = issue == null ? messageHandlerFactory.newCreateIssueHandler()
                : stripquotes != null && !"false".equalsIgnoreCase(stripquotes) ? messageHandlerFactory.newNonQuotedCommentHandler()
                : messageHandlerFactory.newFullCommentHandler();
        delegate.init(params, context.getMonitor());
        return delegate.handleMessage(message, context);
    }
}
