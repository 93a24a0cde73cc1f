// Stand-in for the jira-mail-plugin's NonQuotedCommentHandler (host API): adds the mail body without its quoted lines as a comment.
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

import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.MessagingException;

public class NonQuotedCommentHandler extends AbstractCommentHandler {

    public NonQuotedCommentHandler(PermissionManager permissionManager, IssueUpdater issueUpdater, UserManager userManager,
                                   ApplicationProperties applicationProperties, MailLoggingManager mailLoggingManager,
                                   MessageUserProcessor messageUserProcessor, IssueCreationHelperBean issueCreationHelperBean,
                                   UserKeyService userKeyService, MauEventService mauEventService,
                                   MailLoopDetectionService mailLoopDetectionService, MailThreadManager mailThreadManager,
                                   I18nHelper i18nHelper, FingerprintChecker fingerprintChecker, MailUtility mailUtility) {
        super(permissionManager);
    }

    /** The plain text without its quoted lines (those starting with "&gt;"). */
    @Override
    protected String getEmailBody(Message message) throws MessagingException {
        // Only lines starting with ">" are dropped; Jira's handler also cuts everything after an
        // original-message delimiter such as "-----Original Message-----".
        return plainText(message).lines().filter(line -> !line.startsWith(">")).collect(Collectors.joining("\n")).trim();
    }
}
