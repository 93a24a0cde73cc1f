// Stand-in for the jira-mail-plugin's CreateIssueHandler (host API): an issue from a mail, when the reporter may create it.
package com.atlassian.jira.plugins.mail.handlers;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.mau.MauEventService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.mail.MailLoggingManager;
import com.atlassian.jira.mail.MailThreadManager;
import com.atlassian.jira.plugins.mail.MailUtility;
import com.atlassian.jira.plugins.mail.handlers.fingerprint.FingerprintChecker;
import com.atlassian.jira.plugins.mail.internal.MailLoopDetectionService;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageUserProcessor;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.issue.IssueCreationHelperBean;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import javax.mail.Message;
import javax.mail.MessagingException;

import standin.host.misc.HostIssueManager;

public class CreateIssueHandler extends AbstractMessageHandler {

    /**
     * Every argument but the permission and project managers is dropped here.
     */
    public CreateIssueHandler(PermissionManager permissionManager, UserManager userManager,
                              ApplicationProperties applicationProperties, MailLoggingManager mailLoggingManager,
                              MessageUserProcessor messageUserProcessor, UserKeyService userKeyService,
                              MauEventService mauEventService, MailLoopDetectionService mailLoopDetectionService,
                              MailThreadManager mailThreadManager, I18nHelper i18nHelper,
                              CustomFieldManager customFieldManager, IssueCreationHelperBean issueCreationHelperBean,
                              FieldVisibilityManager fieldVisibilityManager, IssueFactory issueFactory,
                              WatcherManager watcherManager, ProjectManager projectManager,
                              ConstantsManager constantsManager, PrioritySchemeManager prioritySchemeManager,
                              IssueSecurityLevelManager issueSecurityLevelManager, I18nHelper.BeanFactory i18nHelperFactory,
                              FingerprintChecker fingerprintChecker, MailUtility mailUtility) {
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
    }

    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;

    /**
     * Only the subject is used; Jira's handler also makes the body the description, adds
     * attachments, and honours params such as issuetype, reporterusername and ccwatcher, which
     * this stub ignores, so a sender with no matching user is refused here rather than given the
     * default reporter.
     */
    @Override
    public boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException {
        // handled when the reporter may create issues in the handler's project (param "project"): the issue, its
        // summary the mail's subject, is stored in the host's issue store
        ApplicationUser reporter = getReporter(message, context);
        String key = params.get("project");
        Project project = key == null ? null : projectManager.getProjectObjByKey(key.toUpperCase(java.util.Locale.ROOT));
        if (reporter == null || project == null || !permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, reporter)) {
            return false;
        }
        ComponentAccessor.getComponent(HostIssueManager.class).createIssue(project, message.getSubject(), reporter);
        return true;
    }
}
