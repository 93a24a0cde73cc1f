// Stand-in for the jira-mail-plugin's FullCommentHandler (host API): adds the whole mail body as a comment.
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
import com.atlassian.jira.service.util.handler.MessageUserProcessor;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.issue.IssueCreationHelperBean;

import javax.mail.Message;
import javax.mail.MessagingException;

public class FullCommentHandler extends AbstractCommentHandler {

    public FullCommentHandler(PermissionManager permissionManager, IssueUpdater issueUpdater, UserManager userManager,
                              ApplicationProperties applicationProperties, MailLoggingManager mailLoggingManager,
                              MessageUserProcessor messageUserProcessor, IssueCreationHelperBean issueCreationHelperBean,
                              UserKeyService userKeyService, MauEventService mauEventService,
                              MailThreadManager mailThreadManager, I18nHelper i18nHelper,
                              FingerprintChecker fingerprintChecker, MailLoopDetectionService mailLoopDetectionService,
                              MailUtility mailUtility) {
        super(permissionManager);
    }

    /**
     * Only text/plain parts are read, so an HTML-only mail yields an empty comment; Jira's handler
     * converts HTML bodies to text and also adds attachments.
     */
    @Override
    protected String getEmailBody(Message message) throws MessagingException {
        return plainText(message).trim();
    }
}
