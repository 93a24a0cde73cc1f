/*
 * Extends Jira's create-or-comment mail handler so that each incoming email either creates an
 * issue or becomes a comment on an existing one, with an extra reporter group step added from the
 * IUM helper. handleMessage finds the sender via getReporter. If that user belongs to the
 * configured disabled IUM groups and to none of the enabled ones, it calls
 * simulateUserToEnabledGroup before any other processing. It then finds the target issue from the
 * subject or the in-reply-to header and passes the message to a create, full-comment or
 * non-quoted-comment handler. Those delegates come from a factory that is built lazily and filled
 * from service fields that the constructor looks up through ComponentAccessor.
 */
package de.landevex.jira.addon.IUM.mailaddresshandler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.mau.MauEventService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.mail.MailLoggingManager;
import com.atlassian.jira.mail.MailThreadManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugins.mail.MailUtility;
import com.atlassian.jira.plugins.mail.handlers.CreateIssueHandler;
import com.atlassian.jira.plugins.mail.handlers.CreateOrCommentHandler;
import com.atlassian.jira.plugins.mail.handlers.FullCommentHandler;
import com.atlassian.jira.plugins.mail.handlers.NonQuotedCommentHandler;
import com.atlassian.jira.plugins.mail.handlers.factory.MessageHandlerFactory;
import com.atlassian.jira.plugins.mail.handlers.fingerprint.DefaultFingerprintChecker;
import com.atlassian.jira.plugins.mail.handlers.fingerprint.FingerprintChecker;
import com.atlassian.jira.plugins.mail.handlers.issue.IssueFinder;
import com.atlassian.jira.plugins.mail.internal.MailLoopDetectionService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.service.util.handler.MessageHandlerExecutionMonitor;
import com.atlassian.jira.service.util.handler.MessageUserProcessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.issue.IssueCreationHelperBean;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMCreateOrCommentHandler extends CreateOrCommentHandler {
	/**
	 * This class's own logger, used in the constructor, init and the factory; handleMessage and
	 * getDelegateHandler write to the inherited log field instead.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(IUMCreateOrCommentHandler.class);

	/**
	 * These services are kept in this class because the delegate handlers built in
	 * getMessageHandlerFactory need them as constructor arguments.
	 */
	private final ApplicationProperties applicationProperties;
	private final ConstantsManager constantsManager;
	private final CustomFieldManager customFieldManager;
	private final FieldVisibilityManager fieldVisibilityManager;
	private final FingerprintChecker fingerprintChecker;
	private final I18nHelper i18nHelper;
	private final I18nHelper.BeanFactory i18nHelperFactory;
	private final IssueFactory issueFactory;
	private final IssueSecurityLevelManager issueSecurityLevelManager;
	private final MailLoggingManager mailLoggingManager;
	private final MailLoopDetectionService mailLoopDetectionService;
	private final MailThreadManager mailThreadManager;
	private final MailUtility mailUtility;
	private final MauEventService mauEventService;
	private final MessageUserProcessor messageUserProcessor;
	private final PermissionManager permissionManager;
	private final PrioritySchemeManager prioritySchemeManager;
	private final ProjectManager projectManager;
	private final UserManager userManager;
	private final UserKeyService userKeyService;
	private final WatcherManager watcherManager;
	/**
	 * A separate IssueFinder instance from the one handed to the superclass; handleMessage uses
	 * this one to read issue keys from the subject.
	 */
	private final IssueFinder issueFinder;
	private final IssueCreationHelperBean issueCreationHelperBean;
	private final IssueUpdater issueUpdater;
	/**
	 * Stays null until getMessageHandlerFactory first runs, then holds one factory for the life of
	 * this handler.
	 */
	private MessageHandlerFactory messageHandlerFactory = null;

	/**
	 * A no-argument constructor, so every dependency is pulled from ComponentAccessor instead of
	 * being passed in.
	 */
	@Inject
	public IUMCreateOrCommentHandler() {
		// The superclass receives the same services that are then stored again in the fields
		// below.
		super(
			ComponentAccessor.getUserManager(), 
			ComponentAccessor.getApplicationProperties(), 
			ComponentAccessor.getComponent(MailLoggingManager.class), 
			ComponentAccessor.getComponent(MessageUserProcessor.class), 
			ComponentAccessor.getPermissionManager(), 
			ComponentAccessor.getUserKeyService(), 
			ComponentAccessor.getComponent(MauEventService.class), 
			ComponentAccessor.getOSGiComponentInstanceOfType(MailLoopDetectionService.class), 
			ComponentAccessor.getMailThreadManager(), 
			ComponentAccessor.getJiraAuthenticationContext().getI18nHelper(), 
			new MessageHandlerFactory() {
				// Each method of the factory given to the superclass returns null; handleMessage
				// here takes its delegates from getMessageHandlerFactory instead.
				@Override
				public NonQuotedCommentHandler newNonQuotedCommentHandler() {
					return null;
				}

				@Override
				public FullCommentHandler newFullCommentHandler() {
					return null;
				}

				@Override
				public CreateIssueHandler newCreateIssueHandler() {
					return null;
				}
			},
			DefaultFingerprintChecker.getInstance(), 
			new IssueFinder(), new MailUtility());
		LOG.info("IUMCreateOrCommentHandler");

		// Each service is looked up again so the delegate factory can read it from a field of this
		// class.
		this.userManager = ComponentAccessor.getUserManager();
		this.applicationProperties = ComponentAccessor.getApplicationProperties();
		this.userKeyService = ComponentAccessor.getUserKeyService();
		this.mailLoggingManager = ComponentAccessor.getComponent(MailLoggingManager.class);
		this.messageUserProcessor = ComponentAccessor.getComponent(MessageUserProcessor.class);
		this.permissionManager = ComponentAccessor.getPermissionManager();
		this.mauEventService = ComponentAccessor.getComponent(MauEventService.class);
		this.mailLoopDetectionService = ComponentAccessor.getOSGiComponentInstanceOfType(MailLoopDetectionService.class);
		this.mailThreadManager = ComponentAccessor.getMailThreadManager();
		this.i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		this.fingerprintChecker = DefaultFingerprintChecker.getInstance();
		// Fresh MailUtility and IssueFinder instances, not the ones handed to the superclass.
		this.mailUtility = new MailUtility();
		this.issueFinder = new IssueFinder();
		this.issueFactory = ComponentAccessor.getIssueFactory();
		this.issueSecurityLevelManager = ComponentAccessor.getIssueSecurityLevelManager();
		this.i18nHelperFactory = ComponentAccessor.getI18nHelperFactory();
		this.issueUpdater = ComponentAccessor.getComponent(IssueUpdater.class);
		this.issueCreationHelperBean = ComponentAccessor.getComponent(IssueCreationHelperBean.class);
		this.constantsManager = ComponentAccessor.getConstantsManager();
		this.customFieldManager = ComponentAccessor.getCustomFieldManager();
		this.fieldVisibilityManager = ComponentAccessor.getComponent(FieldVisibilityManager.class);
		this.prioritySchemeManager = ComponentAccessor.getComponent(PrioritySchemeManager.class);
		this.projectManager = ComponentAccessor.getProjectManager();
		this.watcherManager = ComponentAccessor.getWatcherManager();
		// Raises the incoming-mail logging level to DEBUG on the shared MailLoggingManager each
		// time an instance is constructed.
		this.mailLoggingManager.setIncomingMailLoggingLevel(Level.DEBUG);
	}

	/**
	 * super.init stores the params and the stripquotes setting; handleMessage later passes those
	 * params to every delegate, so init must run first.
	 */
	public void init(Map<String, String> params, MessageHandlerErrorCollector errorCollector) {
		super.init(params, errorCollector);
		LOG.info("IUMCreateOrCommentHandler init " + params.toString());
	}

	/**
	 * Keeps the superclass decision unchanged and only adds a debug line; handleMessage calls it
	 * before looking for an issue.
	 */
	protected boolean canHandleMessage(Message message, MessageHandlerExecutionMonitor monitor) throws MessagingException {
		boolean canHandle = super.canHandleMessage(message, monitor);
		LOG.debug("IUMCreateOrCommentHandler canHandleMessage");
		return canHandle;
	}

	/**
	 * Does the same work as the superclass flow, but the group step runs first and the delegate is
	 * chosen by this class's own factory.
	 */
	@SuppressWarnings("deprecation")
	public boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException {
		LOG.info("handleMessage " + message.getSubject());

		// The group step runs only for a non-null reporter that is in a disabled IUM group and in
		// no enabled IUM group; the permission debug output and the delegate handler run after it.
		ApplicationUser reporter = getReporter(message, context);
		if (reporter != null && IntelligentUserManagerHelper.isUserInGroups(reporter, DAO.getIUMGroupsDisabled()) && !IntelligentUserManagerHelper.isUserInGroups(reporter, DAO.getIUMGroups())) {
			IntelligentUserManagerHelper.simulateUserToEnabledGroup(reporter);
		}

		// projectKey comes from the handler configuration; it is upper-cased before lookup, so a
		// configured key like "abc" finds project ABC.
		if (log.isDebugEnabled()) {
			Project project = projectManager.getProjectObjByKey(projectKey.toUpperCase(Locale.getDefault()));
			log.debug("Project= " + project);
			log.debug("reporter= " + reporter);
			log.debug("permissionManager= " + permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, reporter, true));
		}

		final String subject = message.getSubject();
		// A message this handler refuses is not processed; the return value is the configured
		// deleteEmail flag, which decides what happens to the mail.
		if (!canHandleMessage(message, context.getMonitor())) {
			if (log.isDebugEnabled()) {
				log.debug("Cannot handle message '" + subject + "'.");
			}

			return deleteEmail;
		}

		if (log.isDebugEnabled()) {
			log.debug("Looking for Issue Key in subject '" + subject + "'.");
		}

		// A key in the subject wins; only when none is found is the in-reply-to message ID tried,
		// and that lookup may also give null.
		Issue issue = issueFinder.findIssueObjectInString(subject)
			.orElseGet(() -> {
				log.debug("Issue Key not found in subject '" + subject + "'. Inspecting the in-reply-to message ID.");
				return getAssociatedIssue(message);
			});

		// A new delegate is created and initialised for every message, using the stored params and
		// the context monitor as its error collector.
		MessageHandler delegateHandler = getDelegateHandler(issue, subject);
		delegateHandler.init(params, context.getMonitor());
		boolean retVal = delegateHandler.handleMessage(message, context);

		// These lines are written at warn level but only when debug logging is on.
		if (log.isDebugEnabled()) { 
			log.warn("Processing  message with retVal=."+retVal);
			log.warn("Processing  message with Subject=."+message.getSubject());
		}
		
		return retVal;
	}

	/**
	 * A null issue means nothing matched, so a create handler is returned; otherwise the
	 * stripquotes setting picks one of the two comment handlers.
	 */
	private MessageHandler getDelegateHandler(@Nullable Issue issue, String subject) {
		if (issue == null) {
			if (log.isDebugEnabled())
				log.debug("No Issue found for email '" + subject + "' - creating a new Issue.");

			return getMessageHandlerFactory().newCreateIssueHandler();
		}
		if (log.isDebugEnabled())
			log.debug("Issue '" + issue.getKey() + "' found for email '" + subject + "'.");

		// Any non-null value other than "false" in any case strips quotes: "true" or "TRUE" gives
		// the non-quoted handler, while "False" or an unset value gives the full comment handler.
		return (stripquotes != null) && (!"false".equalsIgnoreCase(stripquotes)) ? getMessageHandlerFactory().newNonQuotedCommentHandler()
																				 : getMessageHandlerFactory().newFullCommentHandler();
	}

	/**
	 * The factory is created on the first call and reused after that, and each of its methods
	 * returns a new handler instance.
	 */
	private MessageHandlerFactory getMessageHandlerFactory() {
		if(messageHandlerFactory == null) {
			messageHandlerFactory = new MessageHandlerFactory() {
				@Nonnull
				public CreateIssueHandler newCreateIssueHandler() {
					if (LOG.isDebugEnabled())
						LOG.debug("MessageHandlerFactory newCreateIssueHandler ");
					// Built from the fields set in the constructor, so those fields must be filled
					// before the first message arrives, which construction guarantees.
					return new CreateIssueHandler(permissionManager, userManager, applicationProperties, mailLoggingManager, messageUserProcessor, userKeyService, mauEventService, mailLoopDetectionService, mailThreadManager, i18nHelper, customFieldManager, issueCreationHelperBean, fieldVisibilityManager, issueFactory, watcherManager, projectManager, constantsManager, prioritySchemeManager, issueSecurityLevelManager, i18nHelperFactory, fingerprintChecker, mailUtility);
				}

				@Nonnull
				public FullCommentHandler newFullCommentHandler() {
					if (LOG.isDebugEnabled())
						LOG.debug("MessageHandlerFactory newFullCommentHandler ");
					return new FullCommentHandler(permissionManager, issueUpdater, userManager, applicationProperties, mailLoggingManager, messageUserProcessor, issueCreationHelperBean, userKeyService, mauEventService, mailThreadManager, i18nHelper, fingerprintChecker, mailLoopDetectionService, mailUtility);
				}

				@Nonnull
				public NonQuotedCommentHandler newNonQuotedCommentHandler() {
					if (LOG.isDebugEnabled())
						LOG.debug("MessageHandlerFactory newNonQuotedCommentHandler ");
					return new NonQuotedCommentHandler(permissionManager, issueUpdater, userManager, applicationProperties, mailLoggingManager, messageUserProcessor, issueCreationHelperBean, userKeyService, mauEventService, mailLoopDetectionService, mailThreadManager, i18nHelper, fingerprintChecker, mailUtility);
				}
			};
		}
		return messageHandlerFactory;
		
	}
}
