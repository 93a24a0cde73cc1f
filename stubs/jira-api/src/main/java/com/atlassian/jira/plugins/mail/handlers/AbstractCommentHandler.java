// Stand-in for the jira-mail-plugin's base of the comment handlers (host API): adds a mail's body as a comment.
package com.atlassian.jira.plugins.mail.handlers;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugins.mail.handlers.issue.IssueFinder;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import standin.host.misc.HostIssueManager;

/**
 * The issue is the one the subject names, else the one of the In-Reply-To header; the author is the
 * reporter of the mail. Handled (true) when the author may comment on the issue: the comment is
 * stored in the host's issue store.
 */
public abstract class AbstractCommentHandler extends AbstractMessageHandler {

    private final PermissionManager permissionManager;

    protected AbstractCommentHandler(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /** The comment's text, from the mail's plain text. */
    protected abstract String getEmailBody(Message message) throws MessagingException;

    @Override
    public boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException {
        Issue issue = new IssueFinder().findIssueObjectInString(message.getSubject()).orElseGet(() -> getAssociatedIssue(message));
        ApplicationUser author = getReporter(message, context);
        if (issue == null || author == null || !permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS, issue, author)) {
            return false;
        }
        ComponentAccessor.getComponent(HostIssueManager.class).addComment(issue, author, getEmailBody(message));
        return true;
    }

    /** The plain text of a mail: its text/plain body, or the first text/plain part of a multipart one. */
    protected static String plainText(Part part) throws MessagingException {
        try {
            if (part.isMimeType("text/plain")) {
                return part.getContent().toString();
            }
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    BodyPart body = multipart.getBodyPart(i);
                    String text = plainText(body);
                    if (!text.isEmpty()) {
                        return text;
                    }
                }
            }
            return "";
        } catch (IOException e) {
            throw new MessagingException("cannot read the mail's body", e);
        }
    }
}
