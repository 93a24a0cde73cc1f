// Stand-in for the jira-mail-plugin's NonQuotedCommentHandler (host API): adds the mail body without its quoted text as a comment.
package com.atlassian.jira.plugins.mail.handlers;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.mau.MauEventService;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.mail.MailLoggingManager;
import com.atlassian.jira.mail.MailThreadManager;
import com.atlassian.jira.plugins.mail.MailUtility;
import com.atlassian.jira.plugins.mail.handlers.fingerprint.FingerprintChecker;
import com.atlassian.jira.plugins.mail.internal.MailLoopDetectionService;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageUserProcessor;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.issue.IssueCreationHelperBean;

import javax.mail.Message;
import javax.mail.MessagingException;

public class NonQuotedCommentHandler extends AbstractMessageHandler {

    public NonQuotedCommentHandler(PermissionManager permissionManager, IssueUpdater issueUpdater, UserManager userManager,
                                   ApplicationProperties applicationProperties, MailLoggingManager mailLoggingManager,
                                   MessageUserProcessor messageUserProcessor, IssueCreationHelperBean issueCreationHelperBean,
                                   UserKeyService userKeyService, MauEventService mauEventService,
                                   MailLoopDetectionService mailLoopDetectionService, MailThreadManager mailThreadManager,
                                   I18nHelper i18nHelper, FingerprintChecker fingerprintChecker, MailUtility mailUtility) {
        super(userManager);
    }

    @Override
    public boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException {
        throw new UnsupportedOperationException("Comments from mail are not part of the host stand-in yet");
    }
}
