/*
 * Serves the admin configuration pages of a Jira app. GET requests render one Velocity template
 * per page, and POST requests save that page's form fields and then render it again with a success
 * or error message. Both handlers send anyone who is not a logged-in admin to the login page and
 * mark the request as a web-sudo request. POST also checks origin and referrer and validates input
 * first. The "page" parameter maps to a Page constant, which picks both the save branch and the
 * template. Settings are persisted through static DAO calls and setValue, and switching or
 * rescheduling the cluster, sync or watcher job starts or stops that service and publishes a
 * notification through the listener.
 */
package de.landevex.jira.addon.IUM.config;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleAdminService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.cluster.logging.LoggingManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.authentication.api.config.IdpConfigService;
import com.atlassian.plugins.authentication.api.config.IdpSearchParameters;
import com.atlassian.plugins.authentication.api.config.SsoType;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;
import de.landevex.jira.addon.IUM.job.JobClusterService;
import de.landevex.jira.addon.IUM.job.JobSyncService;
import de.landevex.jira.addon.IUM.job.JobWatchService;
import de.landevex.jira.addon.IUM.job.ProcessResult;
import de.landevex.jira.addon.IUM.job.RunDetailsBean;
import de.landevex.jira.addon.IUM.listener.IUMListener;
import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.servlet.ServletHelper;
import de.landevex.jira.addon.IUM.servlet.filter.XSSHttpServletRequestWrapper;
import de.landevex.jira.addon.IUM.side.VerifyMessage;
import de.landevex.jira.addon.IUM.utils.Constants;
import de.landevex.jira.addon.IUM.utils.DateUtil;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The class is marked for web-sudo, and both handlers also call willExecuteWebSudoRequest
 * themselves. They turn a WebSudoSessionException into enforceWebSudoProtection on the same
 * response.
 */
@WebSudoRequired
@Component
public class IntelligentUserManagerConfigServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerConfigServlet.class);

    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat SDF_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    /**
     * All server-time, next-run, last-run and job start/end strings go through this formatter.
     * Each caller first converts to a ZonedDateTime in the UTC zone, so the trailing z pattern
     * prints that zone.
     */
    private static DateTimeFormatter DTF_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

    public static final String ORIGIN = "origin";

    private static final long serialVersionUID = -5623574103725530973L;

    /**
     * Key in the global PluginSettings. setAuditUserManagement writes it when the logging page is
     * saved on major version 8 or later. renderAdminVM reads it back and compares it
     * case-insensitively with EffectiveCoverageLevelMock.OFF().
     */
    public static final String AUDIT_USER_MANAGEMENT = "com.atlassian.audit.plugin:audit-config:coverage:user_management";
    /**
     * Context key set to TRUE by addGroupSettings, or to TRUE or FALSE by addSyncGroups, when the
     * application role exists. renderAdminVM reads this key and HAS_SERVICE_DESK to choose the
     * minimum internal seat counts.
     */
    public static final String HAS_SOFTWARE = "hasSoftware";
    public static final String HAS_SERVICE_DESK = "hasServiceDesk";

    /**
     * Each constant pairs the value of the request parameter "page" with the template file that
     * renderAdminVM loads from templates/. The save branch in doPost and the context sections in
     * renderAdminVM both switch on these constants.
     */
    enum Page {
        None("", "empty.vm"),
        PageGroupSettings("group", "admin_group_IUM.vm"),
        PageDesign("design", "admin_design_IUM.vm"),
        PagePreview("preview", "admin_preview_IUM.vm"),
        PageAdvConfig("adv", "admin_adv_config_IUM.vm"),
        PageLogging("logging", "admin_logging_IUM.vm"),
        PageUserManagement("user", "user_IUM.vm"),
        PageJob("job", "admin_job_IUM.vm"),
        PageSync("sync", "admin_sync_IUM.vm"),
        PageWatcher("watcher", "admin_watcher_IUM.vm"),
        PageLicense("sl", "sidelicense_IUM.vm"),
        PageSAMLSSO("saml", "SAML_IUM.vm"),
        PageKbr("kbr", "admin_kbr_IUM.vm"),
        PageAudit("audit", "admin_audit_IUM.vm")
        ;
        String pageId;
        String pageName;
        Page(String pageId, String pageName) {
            this.pageId = pageId;
            this.pageName = pageName;
        }

        /**
         * A missing parameter selects the group settings page, and an id that matches no constant
         * falls back to None, which renders empty.vm. Examples: page=sync gives PageSync, page=foo
         * gives None, no page parameter gives PageGroupSettings.
         */
        public static Page getPage(String pageId) {
            if(pageId == null) {
                return PageGroupSettings;
            }

            // The match is exact and case-sensitive. An empty string matches None, because None's
            // id is "".
            for(Page p : Page.values()) {
                if (p.pageId.equals(pageId)) {
                    return p;
                }
            }
            return None;
        }
    }

    /**
     * Resolved once when the class loads, through the static ComponentAccessor rather than through
     * the constructor.
     */
    private static UserUtil userUtil = ComponentAccessor.getUserUtil();

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final WebSudoManager webSudoManager;
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final ApplicationRoleAdminService applicationRoleAdminService;
    @ComponentImport
    private final GroupManager groupManager;
    @ComponentImport
    private final LoggingManager loggingManager;
    @ComponentImport
    private final IdpConfigService idpConfigService;
    @ComponentImport
    private final XsrfTokenGenerator xsrfTokenGenerator;
    /**
     * Used to publish side-license changes and job start/stop notifications after this servlet has
     * changed the stored state.
     */
    private final IUMListener iumListener;

    private final  HelperTrialProcessing helperTrialProcessing;
    private final DBEngine dbEngine;

    private final JobClusterService jobClusterService;
    private final JobSyncService jobSyncService;
    private final JobWatchService jobWatchService;
    private final I18nHelper i18nHelper;
    private final BuildUtilsInfo buildUtilsInfo;

    /**
     * Every collaborator except the i18n helper and the build info comes in through injection. The
     * job services kept here are the same instances that the job pages start, stop and query for
     * run history.
     */
    @Inject
    public IntelligentUserManagerConfigServlet(
            JobClusterService jobClusterService,
            JobSyncService jobSyncService,
            JobWatchService jobWatchService,
            UserManager userManager,
            GroupManager groupManager,
            LoginUriProvider loginUriProvider,
            TemplateRenderer renderer,
            ApplicationRoleAdminService applicationRoleAdminService,
            IdpConfigService idpConfigService,
            IUMListener iumListener,
            LoggingManager loggingManager,
            WebSudoManager webSudoManager,
            JiraAuthenticationContext jiraAuthenticationContext,
            PluginSettingsFactory pluginSettingsFactory,
            ApplicationProperties applicationProperties,
            XsrfTokenGenerator xsrfTokenGenerator,
            HelperTrialProcessing helperTrialProcessing,
            DBEngine dbEngine) {
        this.jobClusterService = jobClusterService;
        this.jobSyncService = jobSyncService;
        this.jobWatchService = jobWatchService;
        this.groupManager = groupManager;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.applicationRoleAdminService = applicationRoleAdminService;
        this.idpConfigService = idpConfigService;
        this.webSudoManager = webSudoManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.applicationProperties = applicationProperties;
        this.iumListener = iumListener;
        this.loggingManager = loggingManager;
        this.xsrfTokenGenerator = xsrfTokenGenerator;
        this.helperTrialProcessing = helperTrialProcessing;
        this.dbEngine = dbEngine;

        // Looked up once at construction. The i18n helper supplies every success message and the
        // default texts for the queue and temporary-disconnect messages.
        this.i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
        this.buildUtilsInfo = ComponentAccessor.getComponent(BuildUtilsInfo.class);
    }

    /**
     * Saves the submitted form of one page. The order is fixed: origin check, admin check, input
     * validation, web-sudo, the side-license page, the license check, the remove action, and
     * finally the per-page branch. Each branch catches its own exceptions and shows the message on
     * the same page.
     */
    @Override
    @RequiresXsrfCheck
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {

        // This outer try only catches WebSudoSessionException. Failures inside a page branch are
        // caught by that branch and shown as an error message.
        try {

        // Most form values below are read through this wrapper, and some straight from request.
        // Moving a field from one to the other changes the path its value takes before it is
        // stored.
        XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper(request, applicationProperties);

        // This check runs before the login check. On failure, forceToLogin invalidates the session
        // before redirecting, whereas the later checks only redirect.
        if (!ServletHelper.doCheckOriginAndReferrer(applicationProperties.getBaseUrl(), request, response)) {
            // CSRF Attacks are possible
            forceToLogin(request, response);
            return;
        }

        // A null key means nobody is logged in. Both that case and a non-admin user end in a
        // redirect to login, with the current URL as return target.
        final UserKey userKey = userManager.getRemoteUserKey();
        // Not logged in ==> redirect to login screen
        // Not admin ==> redirect to login screen
        if (userKey == null || !userManager.isAdmin(userKey)) {
            redirectToLogin(xssRequest, response);
            return;
        }

        // Validation runs on the raw request, and a failure also ends in a login redirect built
        // from the raw request URL.
        if (!ServletHelper.doValidateInput(request, response)) {
            redirectToLogin(request, response);
            return;
        }

        // Throws WebSudoSessionException when no web-sudo session is active. The outer catch
        // handles that, so none of the saves below run.
        webSudoManager.willExecuteWebSudoRequest(xssRequest);

        // A missing page parameter resolves to the group settings page, so a bare POST is treated
        // as a group settings save.
        String pageId = xssRequest.getParameter("page");
        Page page = Page.getPage(pageId);

        // Handled before the license check at 296. Otherwise an admin whose license is invalid
        // could never enter the side license that might make it valid again.
        if (page == Page.PageLicense) {
            try {
                String sideLicense = request.getParameter("sideLicense");
                // A missing or empty value first clears the side license held in
                // ConditionEvaluatorImpl. The DAO update below still stores the submitted value,
                // null or empty included.
                if (sideLicense == null || "".equals(sideLicense)) {
                    ConditionEvaluatorImpl.deleteSideLicense();
                }

                // The order matters: the value is stored, then the change is published to the
                // listener, then ConditionEvaluatorImpl reloads it. computeLicenseStatus below
                // therefore sees the new side license.
                DAO.updateSideLicense(sideLicense);

                this.iumListener.publishChangeSideLicense();
                ConditionEvaluatorImpl.setSideLicense();

                // When the resulting status is free, the trial limits are applied at once to the
                // groups through adjustStatus4FreeVersion, on behalf of the logged-in admin.
                if (ConditionEvaluatorImpl.computeLicenseStatus() == VerifyMessage.LicenseStatus.LICENSE_STATUS_FREE) {
                    // ChangeTrial Version
                    List<ProcessResult> processResults = this.helperTrialProcessing.adjustStatus4FreeVersion(this.jiraAuthenticationContext.getLoggedInUser().getUsername());
                    // Sums over all results. Example: one result with 3 users and adjustSeats 2,
                    // plus one with no users and adjustSeats 1, gives usersCount 3 and
                    // adjustSeatsCount 3, so both marks below are written.
                    int usersCount = 0;
                    int adjustSeatsCount = 0;
                    List<String> groups = new ArrayList<>();
                    for (ProcessResult processResult : processResults) {
                        if (processResult.getUsers().size() > 0) {
                            usersCount += processResult.getUsers().size();
                            groups.add(processResult.getSourceGroups());
                        }
                        adjustSeatsCount += processResult.getAdjustSeats();
                    }

                    // Membership history is written only when at least one user was moved. The
                    // full result list is passed on, not only the groups that had users.
                    if (usersCount > 0) {
                        // Need to save the history of the users
                        this.helperTrialProcessing.markMembershipChanges(AlertType.ALERT_JOBS_MEMBERSHIP, this.jiraAuthenticationContext.getLoggedInUser().getUsername(), true /* loggedinUser */, processResults);
                    }

                    // The seat adjustment is recorded as a queue alert, and only when some group's
                    // seat count actually changed.
                    if (adjustSeatsCount > 0) {
                        // Need to save the number of the users
                        this.helperTrialProcessing.markGroupSizeAdjust(AlertType.ALERT_JOBS_QUEUE, this.jiraAuthenticationContext.getLoggedInUser().getUsername(), true /* loggedinUser */);
                    }
                }

                // Both the success and the error case render the side-license page again instead
                // of the admin page. The error text is the exception message.
                renderSideLicenseVM(response, this.i18nHelper.getText("de.landevex.apps.jira.IUM.save.license"), null);
            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
                renderSideLicenseVM(response, null, e.getMessage());
            }
            return;
        }
        // Any stored value other than the empty string, null included, shows the side-license
        // link. The flag is passed to every admin page rendered below.
        boolean showSideLicense = !"".equals(DAO.getSideLicense());
        // With an invalid license nothing is saved. The license error page is shown instead, and
        // it still offers the side-license link when that is set.
        if (ConditionEvaluatorImpl.isLicenseValid() == false) {
            renderLicenseErrorVM(response, showSideLicense);
            return;
        }

        // The remove action is checked before the page switch and does not depend on the page
        // value. The helper gets the groupName parameter, its return value becomes the success
        // message, and the user management page is shown.
        String action = xssRequest.getParameter("action");
        if ("remove".equals(action)) {
            String successMessage = IntelligentUserManagerHelper
                    .disableAllUsersFromTheEnabledGroups(xssRequest.getParameter("groupName"));
            renderAdminVM(response, successMessage, null, Page.PageUserManagement, showSideLicense);
            return;
        }

        switch (page) {

            // The form carries three slots in a fixed order: Software, Service Desk, Core. Each
            // stored setting is a comma-joined string with one position per slot, and
            // addGroupSettings reads the positions back by index.
            case PageGroupSettings:
                try {
                    String IUMGroupSoftware = xssRequest.getParameter("IUMGroupSoftware");
                    String IUMGroupDisableSoftware = xssRequest.getParameter("IUMGroupDisableSoftware");
                    String queueSizeSoftware = xssRequest.getParameter("queueSizeSoftware");
                    String internalSoftwareSize = xssRequest.getParameter("internalSoftwareSize");

                    // Without a managed group for Software, that slot's disable group, queue size
                    // and internal size are blanked, so values left over from an earlier setup are
                    // not stored.
                    if (isEmpty(IUMGroupSoftware)) {
                        internalSoftwareSize = "";
                        queueSizeSoftware = "";
                        IUMGroupDisableSoftware = "";
                    }

                    String IUMGroupServiceDesk = xssRequest.getParameter("IUMGroupServiceDesk");
                    String IUMGroupDisableServiceDesk = xssRequest.getParameter("IUMGroupDisableServiceDesk");
                    String queueSizeServiceDesk = xssRequest.getParameter("queueSizeServiceDesk");
                    String internalServiceDeskSize = xssRequest.getParameter("internalServiceDeskSize");

                    // Same blanking for the Service Desk slot.
                    if (isEmpty(IUMGroupServiceDesk)) {
                        internalServiceDeskSize = "";
                        queueSizeServiceDesk = "";
                        IUMGroupDisableServiceDesk = "";
                    }

                    String IUMGroupCore = xssRequest.getParameter("IUMGroupCore");
                    String IUMGroupDisableCore = xssRequest.getParameter("IUMGroupDisableCore");
                    String queueSizeCore = xssRequest.getParameter("queueSizeCore");

                    // Core has no internal queue size, so only its queue size and disable group
                    // are blanked.
                    if (isEmpty(IUMGroupCore)) {
                        queueSizeCore = "";
                        IUMGroupDisableCore = "";
                    }

                    // Null becomes an empty field, so the three positions stay aligned. Example:
                    // Software "g1", Service Desk absent, Core "g3" gives "g1,,g3".
                    String IUMGroup = (IUMGroupSoftware != null ? IUMGroupSoftware : "") + ","
                            + (IUMGroupServiceDesk != null ? IUMGroupServiceDesk : "") + ","
                            + (IUMGroupCore != null ? IUMGroupCore : "");
                    String IUMGroupDIS = (IUMGroupDisableSoftware != null ? IUMGroupDisableSoftware : "") + ","
                            + (IUMGroupDisableServiceDesk != null ? IUMGroupDisableServiceDesk : "") + ","
                            + (IUMGroupDisableCore != null ? IUMGroupDisableCore : "");
                    String queueSize = (queueSizeSoftware != null ? queueSizeSoftware : "") + ","
                            + (queueSizeServiceDesk != null ? queueSizeServiceDesk : "") + ","
                            + (queueSizeCore != null ? queueSizeCore : "");
                    // A given internal size is kept. Otherwise it is "1" when the slot has a queue
                    // size and empty when it has none. Example: queue size "10" with no internal
                    // size gives "1".
                    internalSoftwareSize = !isEmpty(internalSoftwareSize) ? internalSoftwareSize
                            : (isEmpty(queueSizeSoftware) ? "" : "1");

                    internalServiceDeskSize = !isEmpty(internalServiceDeskSize) ? internalServiceDeskSize
                            : (isEmpty(queueSizeServiceDesk) ? "" : "1");

                    // The third position is always "0", because Core has no internal queue.
                    // Example: internal sizes "1" and "" give "1,,0".
                    String internalQueueSize = internalSoftwareSize + "," + internalServiceDeskSize + ",0";

                    // Under a free license, the joined queue sizes are replaced by the capped
                    // values from reducedQueueSize. These write "0" rather than "" for empty
                    // slots.
                    if (ConditionEvaluatorImpl.computeLicenseStatus() == VerifyMessage.LicenseStatus.LICENSE_STATUS_FREE) {
                        queueSize = reducedQueueSize(queueSizeSoftware, queueSizeServiceDesk, queueSizeCore);
                    }

                    // setValue stores null as "", so each key always holds a string after this
                    // save.
                    this.setValue("IUMGroup", IUMGroup);
                    this.setValue("IUMGroupDIS", IUMGroupDIS);
                    this.setValue("queueSize", queueSize);
                    this.setValue("internalQueueSize", internalQueueSize);

                    // Runs after the disable groups are stored. Sync target groups that are no
                    // longer among them are cleared.
                    patchGroupsForSyncJob(IUMGroupDIS);

                    String duration = xssRequest.getParameter("duration");
                    this.setValue("duration", duration);

                    // The inactivity duration goes to its own DAO setter, read from the raw
                    // request, while duration uses the generic setValue.
                    String inactivityDuration = request.getParameter("inactivityDuration");

                    DAO.updateInactivityDuration(inactivityDuration);

                    renderAdminVM(response, this.i18nHelper.getText("de.landevex.apps.jira.IUM.save.group"), null, page, showSideLicense);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                }
                break;
            // Saves the branding for the queue page that renderPreviewVM shows. Both message texts
            // fall back to the localized defaults when left empty, so an empty value is never
            // stored from this form.
            case PageDesign:
                try {
                    String urlLogo = xssRequest.getParameter("urlLogo");
                    DAO.updateUrlLogo(urlLogo);

                    String heightLogo = xssRequest.getParameter("heightLogo");
                    DAO.updateHeightLogo(heightLogo);

                    String queueMessage = xssRequest.getParameter("queueMessage");
                    // The default text is stored, not just displayed, so later reads find it
                    // without this fallback.
                    if(isEmpty(queueMessage)) {
                        queueMessage = this.i18nHelper.getText("IUM-queueMessage.default");
                    }
                    DAO.updateQueueMessage(queueMessage);

                    String tempDisconnect = request.getParameter("tempDisconnect");
                    if(isEmpty(tempDisconnect)) {
                        tempDisconnect = this.i18nHelper.getText("IUM-temp-disconnect.default");
                    }
                    DAO.updateTempDisconnectMessage(tempDisconnect);

                    renderAdminVM(response, this.i18nHelper.getText("de.landevex.apps.jira.IUM.save.design"), null, page, showSideLicense);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                }
                break;
            // The four values go to their DAO setters exactly as received, with no check for
            // missing or empty fields.
            case PageKbr:
                try {
                    String kbrComputerAccount = request.getParameter("kbrComputerAccount");
                    DAO.updateKbrComputerAccount(kbrComputerAccount);
                    String kbrComputerPassword = request.getParameter("kbrComputerPassword");
                    DAO.updateKbrComputerPassword(kbrComputerPassword);
                    String kbrRealm = request.getParameter("kbrRealm");
                    DAO.updateKbrRealm(kbrRealm);
                    String kbrKDC = request.getParameter("kbrKDC");
                    DAO.updateKbrKDC(kbrKDC);

                    renderAdminVM(response, this.i18nHelper.getText("de.landevex.apps.jira.IUM.save.kbr"), null, page, showSideLicense);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                }
                break;
            // urlRest is stored and also pushed to the RestRoute singleton straight away, so the
            // new route takes effect without a restart. renderAdminVM later strips the default
            // route from it for display.
            case PageAdvConfig:
                try {
                    String urlRest = xssRequest.getParameter("urlRest");
                    this.setValue("urlRest", urlRest);
                    RestRoute.getInstance().updateRestRoute(urlRest);

                    // syncLicenseInterval
                    String syncLicenseInterval = request.getParameter("syncLicenseInterval");
                    // A missing or empty interval keeps the stored one. A value that does not
                    // parse as a long is logged and not stored, and the rest of the save goes on.
                    if (!isEmpty(syncLicenseInterval)) {
                        try {
                            Long.parseLong(syncLicenseInterval);
                            DAO.updateSyncLicenseInterval(syncLicenseInterval);
                        } catch (Exception e) {
                            LOG.error("Exception " + e.getMessage(), e);
                        }
                    }

                    // restAuthorizeUsers
                    String restAuthorizeUsers = request.getParameter("restAuthorizeUsers");
                    DAO.updateRestAuthorizeUsers(restAuthorizeUsers);

                    // Active Reader
                    String activeReader = request.getParameter("activeReader");
                    // Checkbox semantics: a missing parameter or "off" in any case stores "off",
                    // and any other value stores "on".
                    if (activeReader != null && !"off".equalsIgnoreCase(activeReader)) {
                        DAO.updateActiveReader("on");
                    } else {
                        DAO.updateActiveReader("off");
                    }

                    renderAdminVM(response, this.i18nHelper.getText("de.landevex.apps.jira.IUM.save.rest"), null, page, showSideLicense);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                }
                break;
            case PageJob:
                try {
                    // Set when the removal duration or the cron expression differs from the stored
                    // value. A running cluster job is then started again with the new schedule.
                    boolean shouldRestart = false;

                    // autoConnect
                    String autoConnect = request.getParameter("autoConnect");
                    // The autoConnect key is shared with the watcher page and uses the same
                    // checkbox rule: anything but missing or "off" stores "on".
                    if (autoConnect != null && !"off".equalsIgnoreCase(autoConnect)) {
                        DAO.updateAutoConnect("on");
                    } else {
                        DAO.updateAutoConnect("off");
                    }

                    // removalInactivityDuration
                    String removalInactivityDuration = xssRequest.getParameter("removalInactivityDuration");
                    // The comparison ignores case. Any difference marks a restart, whether or not
                    // the value parses; a value that does not parse as a long is only logged and
                    // not stored.
                    if (removalInactivityDuration != null && !removalInactivityDuration.equalsIgnoreCase(DAO.getRemovalInactivityDuration())) {
                        try {
                            Long.parseLong(removalInactivityDuration);
                            DAO.updateRemovalInactivityDuration(removalInactivityDuration);
                        } catch (Exception e) {
                            LOG.error("Exception " + e.getMessage(), e);
                        }
                        shouldRestart = true;
                    }

                    // removalCronExpression
                    String removalCronExpression = request.getParameter("removalCronExpression");
                    // The cron text is stored without checking it here, and any case-insensitive
                    // difference marks a restart.
                    if (removalCronExpression != null && !removalCronExpression.equalsIgnoreCase(DAO.getRemovalCronExpression())) {
                        try {
                            DAO.updateRemovalCronExpression(removalCronExpression);
                        } catch (Exception e) {
                            LOG.error("Exception " + e.getMessage(), e);
                        }
                        shouldRestart = true;
                    }

                    String workingJob = xssRequest.getParameter("workingJob");

                    // "on" stores the flag and starts the service when a schedule changed or it is
                    // not running yet, then publishes true. A value other than "on", "off" or
                    // missing matches neither branch and leaves the job as it is.
                    if (workingJob != null && "on".equalsIgnoreCase(workingJob)) {
                        DAO.updateWorkingJob(workingJob);
                        if (shouldRestart || !this.jobClusterService.isWorking()) {
                            LOG.warn("Start JobClusterService " + new Date());
                            this.jobClusterService.start();
                            this.iumListener.publishJobNotification(true);
                        }
                    } else if (workingJob == null || "off".equalsIgnoreCase(workingJob)) {
                        // Missing or "off" stores "off" and stops the service only if it is
                        // running, so saving an already stopped job publishes nothing.
                        DAO.updateWorkingJob("off");
                        if (this.jobClusterService.isWorking()) {
                            LOG.warn("Stop JobClusterService " + new Date());
                            this.jobClusterService.stop();
                            this.iumListener.publishJobNotification(false);
                        }
                    }

                    renderAdminVM(response, this.i18nHelper.getText("de.landevex.apps.jira.IUM.save.job"), null, page, showSideLicense);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                }
                break;
            // The group pickers post comma-separated lists under names ending in "-groups". Source
            // groups are stored with semicolons, and addSyncGroups turns them back into commas for
            // display.
            case PageSync:
                try {
                    String syncSoftwareSrcGroup = xssRequest.getParameter("syncSoftwareSrcGroup-groups");
                    String syncSoftwareTargetGroup = xssRequest.getParameter("syncSoftwareTargetGroup-groups");
                    String syncSDeskSrcGroup = xssRequest.getParameter("syncSDeskSrcGroup-groups");
                    String syncSDeskTargetGroup = xssRequest.getParameter("syncSDeskTargetGroup-groups");

                    // Only the source lists are converted. Target groups are stored as posted.
                    if (syncSoftwareSrcGroup != null) {
                        syncSoftwareSrcGroup = syncSoftwareSrcGroup.replaceAll(",", ";");
                    }

                    if (syncSDeskSrcGroup != null) {
                        syncSDeskSrcGroup = syncSDeskSrcGroup.replaceAll(",", ";");
                    }

                    // Any changed group list or cron expression marks a restart, so a running sync
                    // job is started again with the new configuration.
                    boolean shouldRestart = false;

                    // The comparison is exact and done after the conversion. Example: stored "a;b"
                    // and posted "a,b" become equal, so there is no update and no restart.
                    if (!DAO.getSyncSoftwareSrcGroups().equals(syncSoftwareSrcGroup)) {
                        DAO.updateSyncSoftwareSrcGroups(syncSoftwareSrcGroup);
                        shouldRestart = true;
                    }

                    if (!DAO.getSyncSoftwareTargetGroups().equals(syncSoftwareTargetGroup)) {
                        DAO.updateSyncSoftwareTargetGroups(syncSoftwareTargetGroup);
                        shouldRestart = true;
                    }

                    if (!DAO.getSyncSDeskSrcGroups().equals(syncSDeskSrcGroup)) {
                        DAO.updateSyncSDeskSrcGroups(syncSDeskSrcGroup);
                        shouldRestart = true;
                    }

                    if (!DAO.getSyncSDeskTargetGroups().equals(syncSDeskTargetGroup)) {
                        DAO.updateSyncSDeskTargetGroups(syncSDeskTargetGroup);
                        shouldRestart = true;
                    }

                    // The cron expression is compared ignoring case, and a failed update is logged
                    // while still marking a restart.
                    String syncCronExpression = request.getParameter("syncCronExpression");
                    if (syncCronExpression != null && !syncCronExpression.equalsIgnoreCase(DAO.getSyncCronExpression())) {
                        try {
                            DAO.updateSyncCronExpression(syncCronExpression);
                        } catch (Exception e) {
                            LOG.error("Exception " + e.getMessage(), e);
                        }
                        shouldRestart = true;
                    }

                    // Same on/off rule as the cluster job, applied to jobSyncService: "on" starts
                    // it when something changed or it is idle, and missing or "off" stops it only
                    // if it is running.
                    String workingJob = xssRequest.getParameter("workingSyncJob");

                    if (workingJob != null && "on".equalsIgnoreCase(workingJob)) {
                        DAO.updateSyncWorkingJob(workingJob);
                        if (shouldRestart || !this.jobSyncService.isWorking()) {
                            LOG.warn("Start JobClusterService " + new Date());
                            this.jobSyncService.start();
                            this.iumListener.publishSyncJobNotification(true);
                        }
                    } else if (workingJob == null || "off".equalsIgnoreCase(workingJob)) {
                        DAO.updateSyncWorkingJob("off");
                        if (this.jobSyncService.isWorking()) {
                            LOG.warn("Stop JobClusterService " + new Date());
                            this.jobSyncService.stop();
                            this.iumListener.publishSyncJobNotification(false);
                        }
                    }

                    renderAdminVM(response, this.i18nHelper.getText("de.landevex.apps.jira.IUM.save.sync"), null, page, showSideLicense);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                }
                break;
            // Saves the watcher job settings. Each numeric field is stored and marks a restart
            // only when it differs from the stored value and parses as a long; a value that does
            // not parse is logged and skipped.
            case PageWatcher:
                try {
                    boolean shouldRestart = false;
                    // autoConnect
                    String autoConnect = request.getParameter("autoConnect");
                    // The autoConnect key is the same one the job page writes, so saving either
                    // page overwrites it for both.
                    if (autoConnect != null && !"off".equalsIgnoreCase(autoConnect)) {
                        DAO.updateAutoConnect("on");
                    } else {
                        DAO.updateAutoConnect("off");
                    }

                    // watcherInactivityDuration
                    String watcherInactivityDuration = request.getParameter("watcherInactivityDuration");
                    // Unlike the job page, here shouldRestart is set inside the try, so a value
                    // that fails to parse does not restart the watcher.
                    if (watcherInactivityDuration != null && !watcherInactivityDuration.equalsIgnoreCase(DAO.getWatcherInactivityDuration())) {
                        try {
                            Long.parseLong(watcherInactivityDuration);
                            DAO.updateWatcherInactivityDuration(watcherInactivityDuration);
                            shouldRestart = true;
                        } catch (Exception e) {
                            LOG.error("Exception " + e.getMessage(), e);
                        }
                    }

                    // watcherGroupLevel
                    String watcherGroupLevel = request.getParameter("watcherGroupLevel");
                    if (watcherGroupLevel != null && !watcherGroupLevel.equalsIgnoreCase(DAO.getWatcherGroupLevel())) {
                        try {
                            Long.parseLong(watcherGroupLevel);
                            DAO.updateWatcherGroupLevel(watcherGroupLevel);
                            shouldRestart = true;
                        } catch (Exception e) {
                            LOG.error("Exception " + e.getMessage(), e);
                        }
                    }

                    // watcherJiraRemovalCount
                    String watcherJiraRemovalCount = request.getParameter("watcherJiraRemovalCount");
                    if (watcherJiraRemovalCount != null && !watcherJiraRemovalCount.equalsIgnoreCase(DAO.getWatcherJiraRemovalCount())) {
                        try {
                            Long.parseLong(watcherJiraRemovalCount);
                            DAO.updateWatcherJiraRemovalCount(watcherJiraRemovalCount);
                            shouldRestart = true;
                        } catch (Exception e) {
                            LOG.error("Exception " + e.getMessage(), e);
                        }
                    }

                    // watcherJSMRemovalCount
                    String watcherJSMRemovalCount = request.getParameter("watcherJSMRemovalCount");
                    if (watcherJSMRemovalCount != null && !watcherJSMRemovalCount.equalsIgnoreCase(DAO.getWatcherJSMRemovalCount())) {
                        try {
                            Long.parseLong(watcherJSMRemovalCount);
                            DAO.updateWatcherJSMRemovalCount(watcherJSMRemovalCount);
                            shouldRestart = true;
                        } catch (Exception e) {
                            LOG.error("Exception " + e.getMessage(), e);
                        }
                    }

                    // A changed switch value is stored and restarts the watcher. The branches
                    // below then store it again and start or stop the service.
                    String watcherJob = request.getParameter("watcherJob");
                    if (watcherJob != null && !watcherJob.equalsIgnoreCase(DAO.getWatcherJob())) {
                        shouldRestart = true;
                        DAO.updateWatcherJob(watcherJob);
                    }

                    // "on" starts the watcher when anything changed or it is not running, and
                    // missing or "off" stops it only if it is running.
                    if (watcherJob != null && "on".equalsIgnoreCase(watcherJob)) {
                        DAO.updateWatcherJob(watcherJob);
                        if (shouldRestart || !this.jobWatchService.isWorking()) {
                            LOG.warn("Start JobClusterService " + new Date());
                            this.jobWatchService.start();
                            this.iumListener.publishWatcherNotification(true);
                        }
                    } else if (watcherJob == null || "off".equalsIgnoreCase(watcherJob)) {
                        DAO.updateWatcherJob("off");
                        if (this.jobWatchService.isWorking()) {
                            LOG.warn("Stop JobClusterService " + new Date());
                            this.jobWatchService.stop();
                            this.iumListener.publishWatcherNotification(false);
                        }
                    }

                    renderAdminVM(response, this.i18nHelper.getText("de.landevex.apps.jira.IUM.save.watcher"), null, page, showSideLicense);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                }
                break;
            // Saves the SSO settings and renders the SAML page rather than the admin page, on
            // success and on error.
            case PageSAMLSSO:
                try {
                    String samlIdp = "";
                    // An absent parameter stores "" instead of keeping the previous value, because
                    // setValue writes whatever it gets.
                    if (xssRequest.getParameterValues("samlIdp") != null) {
                        samlIdp = xssRequest.getParameter("samlIdp");
                    }

                    this.setValue("samlIdp", samlIdp);

                    String samlMapping = "";
                    if (xssRequest.getParameterValues("samlMapping") != null) {
                        samlMapping = xssRequest.getParameter("samlMapping");
                    }

                    this.setValue("samlMapping", samlMapping);

                    // A missing idpConfig is stored as "" through setValue.
                    String idpConfig = xssRequest.getParameter("idpConfig");
                    this.setValue("idpConfig", idpConfig);

                    renderSamlVM(response, this.i18nHelper.getText("de.landevex.apps.jira.IUM.save.saml"), null);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderSamlVM(response, null, e.getMessage());
                }
                break;
            // Audit coverage is only touched on major version 8 or later. "on" stores the BASE
            // level, and any other value, missing included, stores OFF.
            case PageLogging:
                try {
                    if (isJira8x()) {
                        String audit = xssRequest.getParameter("audit");
                        if (audit != null && "on".equalsIgnoreCase(audit)) {
                            setAuditUserManagement(EffectiveCoverageLevelMock.BASE());
                        } else {
                            setAuditUserManagement(EffectiveCoverageLevelMock.OFF());
                        }
                    }

                    // The logger checkbox follows the same rule: "on" switches the package logger
                    // to DEBUG, and anything else switches it to WARN.
                    String logger = xssRequest.getParameter("logger");
                    if (logger != null && "on".equalsIgnoreCase(logger)) {
                        setDebugLogger(true);
                    } else {
                        setDebugLogger(false);
                    }

                    renderAdminVM(response, this.i18nHelper.getText("de.landevex.apps.jira.IUM.save.logging"), null, page, showSideLicense);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                }
                break;
            // Stores which month the audit page should show, then renders that page with no
            // message.
            case PageAudit:
                try {

                        // Expected format is yyyyMM. A missing value or one whose length is not
                        // six is ignored, and the previously stored month stays. The digits
                        // themselves are not checked here.
                        String monthAudit = request.getParameter("monthAudit");

                        // expected format: yyyyMM
                        if(!StringUtils.isEmpty(monthAudit) && monthAudit.length()==6) {
                            // The first four characters become the year and the last two the
                            // month, so month "03" keeps its leading zero until the DAO parses it.
                            String year = monthAudit.substring(0,4);
                            String month = monthAudit.substring(4,6);

                            setMonthAudit(month);
                            setYearAudit(year);
                        }


                    renderAdminVM(response, null, null, page, showSideLicense);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                }
                break;
            // Pages without a save branch are just rendered again, with no message. For the
            // preview page, renderAdminVM hands over to renderPreviewVM.
            default:
                renderAdminVM(response, null, null, page, showSideLicense);
            }
        } catch (WebSudoSessionException wes) {
            LOG.error("Exception:" + wes.getMessage(),wes);
            // Sends the response through the web-sudo manager, so the admin must confirm the
            // session before the POST can go through.
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }


    /**
     * Caps each queue size at 5 seats under a free license and returns them in the stored
     * Software, Service Desk, Core order. Example: "12", "2", "7" gives "5,2,5" and records a
     * queue alert.
     */
    private String reducedQueueSize(String queueSizeSoftware, String queueSizeServiceDesk, String queueSizeCore) {
        int qSoftware = ParseUtil.safeParseInt(queueSizeSoftware);
        int qServiceDesk = ParseUtil.safeParseInt(queueSizeServiceDesk);
        int qJiraCode = ParseUtil.safeParseInt(queueSizeCore);

        // Only becomes true when at least one size was actually lowered. Sizes that are already
        // within the cap produce no alert.
        boolean adjust = false;
        // Trial allows maximum 5 seats
        if (qSoftware > 5) {
            qSoftware = 5;
            adjust = true;
        }
        if (qServiceDesk > 5) {
            qServiceDesk = 5;
            adjust = true;
        }
        if (qJiraCode > 5) {
            qJiraCode = 5;
            adjust = true;
        }

        // One alert covers all capped slots, recorded for the logged-in admin.
        if (adjust) {
            helperTrialProcessing.markGroupQueueSizeAdjust( AlertType.ALERT_JOBS_QUEUE, jiraAuthenticationContext.getLoggedInUser().getUsername());
        }
        // Zero and negative values are written as "0". Unlike the non-trial path, where an empty
        // slot stays "", every position here holds a number.
        String queueSize = (qSoftware > 0 ? String.valueOf(qSoftware) : "0") + ","
                + (qServiceDesk > 0 ? String.valueOf(qServiceDesk) : "0") + ","
                + (qJiraCode > 0 ? String.valueOf(qJiraCode) : "0");

        return queueSize;
    }

    /**
     * Clears the Software and Service Desk sync target groups when they are no longer among the
     * disable groups just saved. If any were cleared and the sync job is running, it is started
     * again.
     */
    private void patchGroupsForSyncJob(String iumDisableGroups) {
        // A null or one-character value leaves the sync configuration untouched.
        if (iumDisableGroups == null || iumDisableGroups.length() == 1) {
            return;
        }

        boolean shouldRestart = false;
        // String.split drops trailing empty fields. Example: "d1,," gives ["d1"], so only
        // non-empty positions take part in the match.
        String[] disableGroups = iumDisableGroups.split(",");

        // The match is against all disable groups, not only the Software position, and ignores
        // case. Example: target "old" with disable groups ["d1","d2"] is cleared.
        if (!containsNonEmptyGroup(disableGroups, DAO.getSyncSoftwareTargetGroups())) {
            DAO.updateSyncSoftwareTargetGroups("");
            shouldRestart = true;
        }
        if (!containsNonEmptyGroup(disableGroups, DAO.getSyncSDeskTargetGroups())) {
            DAO.updateSyncSDeskTargetGroups("");
            shouldRestart = true;
        }
        // start() is called only on a service that is already running, so a stopped sync job stays
        // stopped after its targets are cleared.
        if (shouldRestart && this.jobSyncService.isWorking()) {
            this.jobSyncService.start();
        }
    }

    /**
     * A null or empty target counts as found, so there is nothing to clear. Otherwise it is found
     * when any array entry equals it, ignoring case.
     */
    private boolean containsNonEmptyGroup(String[] arrays, String value) {
        if (value == null || value.length() == 0) {
            return true;
        }

        for (int i = 0; i < arrays.length; i++) {
            if (value.equalsIgnoreCase(arrays[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders a page. It uses the same admin and web-sudo checks as doPost, but no origin check or
     * input validation, because nothing is stored here except the defaults some renders write.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        // Only WebSudoSessionException is caught, and it leads to enforceWebSudoProtection, as in
        // doPost.
        try {
            XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper(request, applicationProperties);

            final UserKey userKey = userManager.getRemoteUserKey();
            // Not logged in ==> redirect to login screen
            // Not admin ==> redirect to login screen
            if (userKey == null || !userManager.isAdmin(userKey)) {
                redirectToLogin(xssRequest, response);
                return;
            }

            // Throws WebSudoSessionException without an active web-sudo session, before any page
            // is rendered.
            webSudoManager.willExecuteWebSudoRequest(xssRequest);

            String pageId = xssRequest.getParameter("page");
            Page page = Page.getPage(pageId);
            // The side-license page is served before the license check, so it stays reachable
            // while the license is invalid.
            if (page == Page.PageLicense) {
                // render side License page.
                renderSideLicenseVM(response);
                return;
            }
            boolean showSideLicense = !"".equals(DAO.getSideLicense());

            // An invalid license replaces every other page with the license error page.
            if (ConditionEvaluatorImpl.isLicenseValid() == false) {
                renderLicenseErrorVM(response, showSideLicense);
                return;
            }

            // SAML and preview have their own renderers. Every other page goes through
            // renderAdminVM with the page's template.
            switch (page) {
                case PageSAMLSSO:
                    renderSamlVM(response);
                    break;
                case PageAdvConfig:
                case PageDesign:
                case PageGroupSettings:
                case PageLicense:
                    renderAdminVM(response, page, showSideLicense);
                    break;
                case PagePreview:
                    renderPreviewVM(response, null, null);
                    break;
                default:
                    renderAdminVM(response, page, showSideLicense);
                    break;
            }
        } catch (WebSudoSessionException wes) {
            LOG.error("Exception:" + wes.getMessage(),wes);
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    /**
     * Renders the license error page with a fresh XSRF token and the base URL, so the side-license
     * form on it can post back.
     */
    private void renderLicenseErrorVM(HttpServletResponse response, boolean showSideLicense) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("showSideLicense", showSideLicense);
        context.put("baseurl", applicationProperties.getBaseUrl());
        String token = xsrfTokenGenerator.generateToken();
        context.put("atl_token", token);
        response.setContentType("text/html;charset=utf-8");

        renderer.render("templates/checklicense_IUM.vm", context, response.getWriter());
    }

    /**
     * Overload without messages, used when a page is opened with GET.
     */
    private void renderAdminVM(HttpServletResponse response, Page page, boolean showSideLicense) throws IOException {
        renderAdminVM(response, null, null, page, showSideLicense);
    }

    /**
     * Builds the shared context (messages, seat counts, trial flags, version and audit flags),
     * adds the section for the given page and renders templates/ plus the page's template name.
     * The preview page instead returns early through renderPreviewVM.
     */
    private void renderAdminVM(HttpServletResponse response, String successMessage, String errorMessages, Page page, boolean showSideLicense)
            throws IOException {
        String token;
        Map<String, Object> context = new HashMap<>();
        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);
        context.put("showSideLicense", showSideLicense);
        context.put("baseurl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));

        // Groups for users for initialising auto User/Group mapping
        // only for software and service desk
        // for the core there is no mapping supported currently
        String[] iumGroup = DAO.getIUMGroups() != null ? DAO.getIUMGroups().split(",") : new String[0];

        // Seat limits per application. A zero limit makes the free-seat count below 0 without
        // counting any users.
        int softwareLicenseCount = helperTrialProcessing.getSeats(ApplicationKeys.SOFTWARE);
        int serviceLicenseCount = helperTrialProcessing.getSeats(ApplicationKeys.SERVICE_DESK);

        // Users who have access to the application but are not in its managed group, which is
        // position 0 of the stored groups for Software and position 1 for Service Desk. An absent
        // position passes "".
        int softwareSeats = 0;
        if (softwareLicenseCount == 0) {
            softwareSeats = 0;
        } else {
            softwareSeats = helperTrialProcessing.getUsersWithGenericAccessExceptGroup(ApplicationKeys.SOFTWARE, iumGroup.length > 0 ? iumGroup[0] : "")
                    .size();
        }

        int serviceDeskSeats = 0;
        if (serviceLicenseCount == 0) {
            serviceDeskSeats = 0;
        } else {
            serviceDeskSeats = helperTrialProcessing
                    .getUsersWithGenericAccessExceptGroup(ApplicationKeys.SERVICE_DESK, iumGroup.length > 1 ? iumGroup[1] : "").size();
        }


        // The free license status is treated as the trial here and drives the seat minimums and
        // caps below.
        boolean isTrial = ConditionEvaluatorImpl.computeLicenseStatus() == VerifyMessage.LicenseStatus.LICENSE_STATUS_FREE;

        // Free seats are the limit minus users outside the managed group, clamped at 0 when put in
        // the context. Example: limit 25 and 20 users gives 5, and limit 25 with 30 users gives 0.
        int newSoftwareSeats = softwareLicenseCount == 0 ? 0
                : (softwareLicenseCount - softwareSeats);
        int newServiceDeskSeats = serviceLicenseCount == 0 ? 0
                : (serviceLicenseCount - serviceDeskSeats);

        context.put("softwareSeats", newSoftwareSeats > 0 ? newSoftwareSeats : 0);
        context.put("serviceDeskSeats", newServiceDeskSeats > 0 ? newServiceDeskSeats : 0);

        // Default number of internal seats offered by the form.
        context.put("defaultInternalSeats", 3);

        // addGroupSettings must run before the trial minimums below, because it is the call that
        // sets HAS_SOFTWARE and HAS_SERVICE_DESK on this page.
        if (page == Page.PageGroupSettings) {
            addGroupSettings(context, isTrial);
        }

        // TRIAL VERSION
        // Software trial
        if (context.get(HAS_SOFTWARE) != null && (Boolean) context.get(HAS_SOFTWARE)) {
            // Minimum internal seats: 1 in trial, 3 otherwise, and 0 when the Software role was
            // not found. On every page except group settings the flag is not yet set at this
            // point, so the minimum is 0.
            context.put("minSoftwareInternalSeats", isTrial ? 1 : 3);
        } else {
            context.put("minSoftwareInternalSeats", 0);
        }

        // ServiceDesk trial
        if (context.get(HAS_SERVICE_DESK) != null && (Boolean) context.get(HAS_SERVICE_DESK)) {
            context.put("minServiceDeskInternalSeats", isTrial ? 1 : 3);
        } else {
            context.put("minServiceDeskInternalSeats", 0);
        }

        // Same minimum rule for Service Desk, followed by the testing constant and the trial flag
        // for the template.
        context.put("testing", Constants.TESTING);
        context.put("isTrial", isTrial);

        // "enhanced" is only put when a side license is loaded. It is true when that license's app
        // key contains "Enhanced", and the template sees no value otherwise.
        if (ConditionEvaluatorImpl.getSideLicense() != null) {
            context.put("enhanced", ConditionEvaluatorImpl.getSideLicense().getAppKey().contains("Enhanced"));
        }

        // Audit coverage is offered only on major version 8 or later, so "audit" is absent from
        // the context on older versions.
        context.put("isJira8", isJira8x());
        // for Jira version >= 8
        if (isJira8x()) {
            // Anything other than OFF, ignoring case, shows auditing as on. This includes a
            // setting that was never stored, because equalsIgnoreCase(null) is false.
            context.put("audit", EffectiveCoverageLevelMock.OFF().equalsIgnoreCase(getAuditUserManagement()) ? Boolean.FALSE : Boolean.TRUE);
        }

        // The design page shows the stored logo and messages. A missing logo height shows 300.
        if (page == Page.PageDesign) {
            String urlLogo = DAO.getValue("urlLogo");
            String heightLogo = DAO.getValue("heightLogo");

            String queueMessage = DAO.getValue("queueMessage");
            String tempDisconnect = DAO.getValue("tempDisconnect");

            // The logo values come from DAO.getValue and are used directly, with isEmpty only
            // choosing the defaults.
            context.put("urlLogo", urlLogo.isEmpty() ? "" : urlLogo );
            context.put("heightLogo", heightLogo.isEmpty() ? "300" : heightLogo);

            // Opening the design page with an empty message stores the localized default, so a GET
            // can write settings here.
            if(StringUtils.isEmpty(queueMessage)) {
                queueMessage = i18nHelper.getText("IUM-queueMessage.default");
                DAO.updateQueueMessage(queueMessage);
            }
            context.put("queueMessage", queueMessage);

            if(StringUtils.isEmpty(tempDisconnect)) {
                tempDisconnect = i18nHelper.getText("IUM-temp-disconnect.default");
                DAO.updateTempDisconnectMessage(tempDisconnect);
            }
            context.put("tempDisconnect", tempDisconnect);


        }

        // The stored REST URL is shown without its default route part. An empty value is shown as
        // "".
        if (page == Page.PageAdvConfig) {
            String urlRest = DAO.getValue("urlRest");
            // remove URL to the Default Route
            if (!StringUtils.isEmpty(urlRest)) {
                // RestRoute.removeDefaultRoute strips the part that RestRoute.updateRestRoute adds
                // on save, so the admin edits only their own route.
                urlRest = RestRoute.removeDefaultRoute(urlRest);
            }
            context.put("urlRest", StringUtils.isEmpty(urlRest) ? "" : urlRest);

            // The interval, reader flag, authorized users and database details are only loaded for
            // the advanced page.
            context.put("syncLicenseInterval", DAO.getSyncLicenseInterval());
            context.put("activeReader", DAO.getActiveReaderAsBool());

            context.put("restAuthorizeUsers", DAO.getRestAuthorizeUsers());
            addAdvancedDBSettings(context);
        }

        // The job page shows the stored schedule values, the current server time in UTC, the
        // service state, the next run if one is scheduled, details of the last successful run and
        // the latest results.
        if (page == Page.PageJob) {
            // repeatInterval
            context.put("repeatInterval", DAO.getRepeatInterval());

            // removalInactivityDuration
            context.put("removalInactivityDuration", DAO.getRemovalInactivityDuration());

            // removalCronExpression
            context.put("removalCronExpression", DAO.getRemovalCronExpression());

            // startingFrom / startDate
            context.put("startingFrom", DAO.getStartingFrom());

            // autoConnect
            context.put("autoConnect", DAO.getAutoConnectAsBool());

            // Server time and next run are both formatted in UTC, so the admin compares them on
            // the same clock as the cron schedule shown.
            Instant now = Instant.now();
            context.put("serverTime", DTF_UTC.format(now.atZone(ZoneId.of("UTC"))));

            context.put("cronRemoval", true);
            context.put("workingJob", this.jobClusterService.isWorking());

            // nextRunDate and runDetails are only set when the service reports them, so the
            // template must handle their absence.
            if (this.jobClusterService.getNextRunDate() != null) {
                context.put("nextRunDate", DTF_UTC.format(this.jobClusterService.getNextRunDate().toInstant().atZone(ZoneId.of("UTC"))));
            }
            if (this.jobClusterService.getLastSuccessfulRunForJob() != null) {
                context.put("runDetails", new RunDetailsBean(this.jobClusterService.getLastSuccessfulRunForJob()));
            }

            // Fetches the latest cluster job results and rewrites their group and time fields for
            // display.
            addLatestJobClusterResults(context);
        }

        // The sync page mirrors the job page and adds the sync group pickers and the latest sync
        // results.
        if (page == Page.PageSync) {
            // repeatInterval
            context.put("syncRepeatInterval", DAO.getSyncRepeatInterval());

            // startingFrom / startDate
            context.put("syncStartingFrom", DAO.getSyncStartingFrom());

            // syncCronExpression
            context.put("syncCronExpression", DAO.getSyncCronExpression());

            Instant now = Instant.now();
            context.put("serverTime", DTF_UTC.format(now.atZone(ZoneId.of("UTC"))));

            // maxRules counts the comma fields of the stored groups, with trailing empty fields
            // dropped. Examples: "g1,g2,g3" gives 3, "g1,," gives 1, and no stored value gives 1.
            context.put("maxRules", DAO.getIUMGroups() != null ? DAO.getIUMGroups().split(",").length : 1);
            context.put("cronSync", true);
            context.put("workingSyncJob", this.jobSyncService.isWorking());

            if (this.jobSyncService.getNextRunDate() != null) {
                context.put("nextRunDate", DTF_UTC.format(this.jobSyncService.getNextRunDate().toInstant().atZone(ZoneId.of("UTC"))));
            }
            // The last-run date falls back to "-" when the last successful run has no start time.
            if (this.jobSyncService.getLastSuccessfulRunForJob() != null) {
                context.put("runDetails", new RunDetailsBean(this.jobSyncService.getLastSuccessfulRunForJob()));
                if (this.jobSyncService.getLastSuccessfulRunForJob().getStartTime() != null) {
                    context.put("lastSuccessfulRunDate",DTF_UTC.format(this.jobSyncService.getLastSuccessfulRunForJob().getStartTime().toInstant().atZone(ZoneId.of("UTC"))));
                } else {
                    context.put("lastSuccessfulRunDate", "-");
                }
            }

            // addSyncGroups sets HAS_SOFTWARE and HAS_SERVICE_DESK only after the seat minimums
            // were computed, so those stay at 0 on this page.
            addSyncGroups(context);
            addLatestSyncResults(context);
        }

        // The watcher page shows its stored thresholds, the shared autoConnect flag, server time
        // and the watcher service's run state and history.
        if (page == Page.PageWatcher) {

            // watcherInactivityDuration
            context.put("watcherInactivityDuration", DAO.getWatcherInactivityDuration());

            // watcherGroupLevel
            context.put("watcherGroupLevel", DAO.getWatcherGroupLevel());

            // The lowest allowed removal count is 3 in trial and 5 otherwise.
            context.put("watcherMinRemovalCount", isTrial ? 3 : 5);

            // watcherJiraRemovalCount / watcherJSMRemovalCount
            String rawValue = DAO.getWatcherJiraRemovalCount();
            // An empty stored removal count is shown as 5, for both the Jira and the JSM count.
            context.put("watcherJiraRemovalCount", StringUtils.isEmpty(rawValue) ? Integer.valueOf(5) : rawValue);

            rawValue = DAO.getWatcherJSMRemovalCount();
            context.put("watcherJSMRemovalCount", StringUtils.isEmpty(rawValue) ? Integer.valueOf(5) : rawValue);

            // autoConnect
            context.put("autoConnect", DAO.getAutoConnectAsBool());

            Instant now = Instant.now();
            context.put("serverTime", DTF_UTC.format(now.atZone(ZoneId.of("UTC"))));

            // Shows whether the service is actually running, not the stored switch value.
            context.put("watcherJob", this.jobWatchService.isWorking());

            if (this.jobWatchService.getNextRunDate() != null) {
                context.put("nextRunDate",  DTF_UTC.format(this.jobWatchService.getNextRunDate().toInstant().atZone(ZoneId.of("UTC"))));
            }
            if (this.jobWatchService.getLastSuccessfulRunForJob() != null) {
                context.put("runDetails", new RunDetailsBean(this.jobWatchService.getLastSuccessfulRunForJob()));
                if (this.jobWatchService.getLastSuccessfulRunForJob().getStartTime() != null) {
                    context.put("lastSuccessfulRunDate", DTF_UTC.format(this.jobWatchService.getLastSuccessfulRunForJob().getStartTime().toInstant().atZone(ZoneId.of("UTC"))));
                } else {
                    context.put("lastSuccessfulRunDate", "-");
                }
            }

            addLatestWatcherResults(context);
        }

        // The logger checkbox reflects the live log4j level of the package logger, not the
        // persisted flag.
        if (page == Page.PageLogging) {
            context.put("logger", getDebugLogger());
        }

        // The audit page shows the selected month and year, the previous twelve months for the
        // selector and the stored audit status.
        if (page == Page.PageAudit) {
            //Checking for last selected values of month and year
            int month = DAO.getMonthAudit();
            int year = DAO.getYearAudit();
            boolean auditStatus = DAO.getAuditStatus();
            // -1 for month or year means nothing was selected yet, so the current month is used
            // and persisted.
            if(month == -1 || year == -1)
            {
                // Calendar months start at 0, so 1 is added to match the 1-12 months that doPost
                // stores.
                Calendar cal = Calendar.getInstance();
              //Checking for current month and setting month to the current month and year to current year
                month = cal.get(Calendar.MONTH) + 1;
                year = cal.get(Calendar.YEAR);
                DAO.updateMonthAudit(String.valueOf(month));
                DAO.updateYearAudit(String.valueOf(year));
            }
            // A new formatter per request is handed to the template for its own date output.
            SimpleDateFormat formatter =  new SimpleDateFormat("yyyy-MM-dd");
            context.put("formatter", formatter);
            context.put("months",DateUtil.getPrevious12Months());
            context.put("month",month);
            context.put("year",year);
            context.put("auditStatus",auditStatus);
            // Zero-padded to the same yyyyMM form that doPost parses. Example: month 3 becomes
            // "03" after a four-digit year.
            context.put("monthKey",String.format("%04d%02d",year,month));
        }

        // The preview returns before the token and the main template, because renderPreviewVM
        // builds its own context and renders queue_IUM.vm.
        if (page == Page.PagePreview) {
            renderPreviewVM(response, null, null);
            return;
        }

        // The Kerberos settings page receives all four stored values, the password included, as
        // plain context entries.
        if (page == Page.PageKbr) {
            String kbrComputerAccount = DAO.getKbrComputerAccount();
            String kbrComputerPassword = DAO.getKbrComputerPassword();
            String kbrRealm = DAO.getKbrRealm();
            String kbrKDC = DAO.getKbrKDC();

            context.put("kbrComputerAccount", kbrComputerAccount);
            context.put("kbrComputerPassword", kbrComputerPassword);
            context.put("kbrRealm", kbrRealm);
            context.put("kbrKDC", kbrKDC);
        }

        // Every render path in this servlet puts a freshly generated XSRF token into the context
        // for the form's next POST.
        token = xsrfTokenGenerator.generateToken();
        context.put("atl_token", token);

        response.setContentType("text/html;charset=utf-8");

        // The template file comes from the page constant. For None this is empty.vm, which is
        // still rendered with the full context.
        renderer.render("templates/" + page.pageName, context, response.getWriter());
    }


    /**
     * Fills the advanced page with the database type, its details, the index check and the SQL
     * scripts that create and drop the indexes for that type.
     */
    private void addAdvancedDBSettings(Map<String, Object> context) {
        context.put("databaseType", dbEngine.getDatabaseType());

        // A SQLException still puts an empty DbInfo, so the template always finds the key.
        try {
            context.put("dbInfo",dbEngine.getDatabaseInfo());
        } catch (SQLException e) {
            LOG.error("Exception: " + e.getMessage(), e);
            context.put("dbInfo",new DbInfo());
        }

        // A failed check becomes a failed ResultOperation carrying the exception message, so the
        // page shows why the check did not run.
        try {
            context.put("checkSqlIndexes", dbEngine.checkIndexes());
        } catch (SQLException e) {
            LOG.error("Exception: " + e.getMessage(), e);
            context.put("checkSqlIndexes", new ResultOperation(false, e.getMessage()));
        }

        // Each supported database type has its own create and drop index scripts.
        switch(dbEngine.getDatabaseType()) {

            case MYSQL:
                context.put("createSqlIndexes", DBEngine.loadResourceName("/sql/create/mysql_indexes.sql").toString());
                context.put("dropSqlIndexes", DBEngine.loadResourceName("/sql/drop/mysql_indexes.sql").toString());
                break;

            case ORACLE:
                context.put("createSqlIndexes", DBEngine.loadResourceName("/sql/create/oracle_indexes.sql").toString());
                context.put("dropSqlIndexes", DBEngine.loadResourceName("/sql/drop/oracle_indexes.sql").toString());
                break;

            case POSTGRESQL:
                context.put("createSqlIndexes", DBEngine.loadResourceName("/sql/create/postgresql_indexes.sql").toString());
                context.put("dropSqlIndexes", DBEngine.loadResourceName("/sql/drop/postgresql_indexes.sql").toString());
                break;

            case MS_SQL:
                context.put("createSqlIndexes", DBEngine.loadResourceName("/sql/create/sqlserver_indexes.sql").toString());
                context.put("dropSqlIndexes", DBEngine.loadResourceName("/sql/drop/sqlserver_indexes.sql").toString());
                break;

            // Other types get the "unknown" scripts, so both keys are always present.
            default:
                context.put("createSqlIndexes", DBEngine.loadResourceName("/sql/create/unknown_indexes.sql").toString());
                context.put("dropSqlIndexes", DBEngine.loadResourceName("/sql/drop/unknown_indexes.sql").toString());
                break;
        }
    }


    /**
     * Loads the group settings form: stored groups, disable groups, queue sizes and internal sizes
     * per slot, plus the seat limits of each application role that exists.
     */
    @WebSudoRequired
    private void addGroupSettings(Map<String, Object> context, boolean isTrial) {

        String rawValue = DAO.getIUMGroups();
        // The limit -1 keeps empty fields, so the positions stay aligned with the slots. Example:
        // "g1,," gives ["g1","",""], so index 2 exists for Core.
        String[] iumGroups = StringUtils.isEmpty(rawValue) ? new String[0] : rawValue.split(",", -1);
        rawValue = DAO.getIUMGroupsDisabled();
        String[] iumGroupDISs = StringUtils.isEmpty(rawValue) ? new String[0]  : rawValue.split(",", -1);
        rawValue = DAO.getValue("queueSize");
        String[] queueSizes = StringUtils.isEmpty(rawValue) ? new String[0]  : rawValue.split(",", -1);
        rawValue = DAO.getValue("internalQueueSize");
        String[] internalQueueSizes = StringUtils.isEmpty(rawValue) ? new String[0]  : rawValue.split(",", -1);
        // An empty duration is shown as "24".
        String duration = DAO.getValue("duration");
        context.put("duration", StringUtils.isEmpty(duration ) ? "24" : duration);

        context.put("inactivityDuration", DAO.getInactivityDuration());

        // Each role is queried in turn, and its keys are only put when the outcome is valid. A
        // missing application leaves its part of the form without values.
        ServiceOutcome<ApplicationRole> applicationRoleOutcome = null;
        try {
            applicationRoleOutcome = applicationRoleAdminService.getRole(ApplicationKeys.SOFTWARE);

            if (applicationRoleOutcome.isValid()) {
                context.put(HAS_SOFTWARE, Boolean.TRUE);

                context.put("groupsSoftware", convertGroupToListOfString(applicationRoleOutcome.get().getGroups()));

                // TRIAL
                if (isTrial) {
                    // In trial, both seat limits for the slot are fixed at 5, matching the cap in
                    // reducedQueueSize.
                    context.put("groupsSoftwareSeats", 5);
                    context.put("internalQueueSoftwareSeats", 5);
                } else {
                    // A role limit of -1 is replaced by the Software default seat constant. The
                    // internal queue limit copies that same number.
                    context.put("groupsSoftwareSeats", ((ApplicationRole) applicationRoleOutcome.get()).getNumberOfSeats() == -1 ? Constants.SOFTWARE_SEATS.intValue() : ((ApplicationRole) applicationRoleOutcome.get()).getNumberOfSeats());
                    context.put("internalQueueSoftwareSeats", context.get("groupsSoftwareSeats"));
                }
                // Index 0 is the Software slot. Absent positions show "".
                context.put("IUMGroupSoftware", (iumGroups.length > 0 ? iumGroups[0] : ""));
                context.put("IUMGroupDisableSoftware", iumGroupDISs.length > 0 ? iumGroupDISs[0] : "");

                context.put("queueSizeSoftware", (queueSizes.length > 0 ? queueSizes[0] : ""));
                context.put("internalQueueSizeSoftware", (internalQueueSizes.length > 0 ? internalQueueSizes[0] : ""));
            }

            // Service Desk uses index 1 of each stored list and its own default seat constant for
            // a -1 limit.
            applicationRoleOutcome = applicationRoleAdminService.getRole(ApplicationKeys.SERVICE_DESK);

            if (applicationRoleOutcome.isValid()) {

                context.put(HAS_SERVICE_DESK, Boolean.TRUE);

                context.put("groupsServiceDesk", convertGroupToListOfString(applicationRoleOutcome.get().getGroups()));

                if (isTrial) {
                    context.put("groupsServiceDeskSeats", 5);
                    context.put("internalQueueServiceDeskSeats", 5);
                } else {
                    context.put("groupsServiceDeskSeats",((ApplicationRole) applicationRoleOutcome.get()).getNumberOfSeats() == -1 ? Constants.SERVICE_SEATS.intValue() : ((ApplicationRole) applicationRoleOutcome.get()).getNumberOfSeats());
                    context.put("internalQueueServiceDeskSeats", context.get("groupsServiceDeskSeats"));
                }

                context.put("IUMGroupServiceDesk", (iumGroups.length > 1 ? iumGroups[1] : ""));
                context.put("IUMGroupDisableServiceDesk", iumGroupDISs.length > 1 ? iumGroupDISs[1] : "");
                context.put("queueSizeServiceDesk", (queueSizes.length > 1 ? queueSizes[1] : ""));
                context.put("internalQueueSizeServiceDesk", (internalQueueSizes.length > 1 ? internalQueueSizes[1] : ""));
            }

            // Core uses index 2 and has no internal queue fields.
            applicationRoleOutcome = applicationRoleAdminService.getRole(ApplicationKeys.CORE);
            if (applicationRoleOutcome.isValid()) {
                context.put("hasCore", Boolean.TRUE);

                context.put("groupsCore", convertGroupToListOfString(applicationRoleOutcome.get().getGroups()));

                if (isTrial) {
                    context.put("groupsCoreSeats", 5);
                } else {
                    // Outside trial, the Core limit is passed exactly as the role reports it,
                    // without replacing -1.
                    context.put("groupsCoreSeats", ((ApplicationRole) applicationRoleOutcome.get()).getNumberOfSeats());
                }
                context.put("IUMGroupCore", (iumGroups.length > 2 ? iumGroups[2] : ""));
                context.put("IUMGroupDisableCore", iumGroupDISs.length > 2 ? iumGroupDISs[2] : "");
                context.put("queueSizeCore", (queueSizes.length > 2 ? queueSizes[2] : ""));
            }

            // Default value shown for both internal seat fields.
            context.put("internalSoftwareSeatsValue", 3);
            context.put("internalServiceDeskSeatsValue", 3);
        } catch (Exception e) {
            // A failure is only logged. The page still renders with whatever keys were put before
            // it.
            LOG.error("Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Loads the sync page's group pickers. The valid target for each application is the disable
     * group at the same position.
     */
    @WebSudoRequired
    private void addSyncGroups(Map<String, Object> context) {

        try {
            ServiceOutcome<ApplicationRole> applicationSoftwareRoleOutcome = applicationRoleAdminService.getRole(ApplicationKeys.SOFTWARE);
            ServiceOutcome<ApplicationRole> applicationSDeskRoleOutcome = applicationRoleAdminService.getRole(ApplicationKeys.SERVICE_DESK);

            // The same split as in addGroupSettings keeps positions, so index 0 is Software and
            // index 1 is Service Desk.
            String rawValue = DAO.getIUMGroupsDisabled();
            String[] iumGroupDISs = StringUtils.isEmpty(rawValue) ? new String[0]  : rawValue.split(",", -1);

            // Each application sets HAS_SOFTWARE or HAS_SERVICE_DESK explicitly to true or false,
            // unlike addGroupSettings, which only sets true.
            if (applicationSoftwareRoleOutcome.isValid()) {
                context.put(HAS_SOFTWARE, Boolean.TRUE);

                String syncSoftwareSrcGroups = DAO.getSyncSoftwareSrcGroups();
                String syncSoftwareTargetGroups = DAO.getSyncSoftwareTargetGroups();

                // Stored semicolons become commas again for the picker. A null value shows "".
                context.put("syncSoftwareSrcGroup", syncSoftwareSrcGroups != null ? syncSoftwareSrcGroups.replaceAll(";", ",") : "");
                context.put("syncSoftwareTargetGroup", syncSoftwareTargetGroups);
                // Only this one disable group is offered as a sync target for Software.
                context.put("validSyncTargetSoftwareGroups", iumGroupDISs.length > 0 ? iumGroupDISs[0] : "");

            } else {
                context.put(HAS_SOFTWARE, Boolean.FALSE);
            }

            if (applicationSDeskRoleOutcome.isValid()) {
                context.put(HAS_SERVICE_DESK, Boolean.TRUE);

                String syncSDeskSrcGroups = DAO.getSyncSDeskSrcGroups();
                String syncSDeskTargetGroups = DAO.getSyncSDeskTargetGroups();

                context.put("syncSDeskSrcGroup", syncSDeskSrcGroups != null ? syncSDeskSrcGroups.replaceAll(";", ",") : "");
                context.put("syncSDeskTargetGroup", syncSDeskTargetGroups);
                context.put("validSyncTargetSDeskGroups", iumGroupDISs.length > 1 ? iumGroupDISs[1] : "");
            } else {
                context.put(HAS_SERVICE_DESK, Boolean.FALSE);
            }
            // Core is never part of a sync rule.
            context.put("hasCore", Boolean.FALSE);
        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Fetches the cluster job's latest results with the arguments 0 and 10, formats them for
     * display and puts them under "jobResults".
     */
    private void addLatestJobClusterResults(Map<String, Object> context) {
        List<JobResultDTO> jobResultDTOList = this.jobClusterService.findLatest(0, 10);
        customProcessJobResult(jobResultDTOList);
        context.put("jobResults", jobResultDTOList);
    }

    /**
     * Same for the sync job's results.
     */
    private void addLatestSyncResults(Map<String, Object> context) {
        List<JobResultDTO> jobResultDTOList = this.jobSyncService.findLatest(0, 10);
        customProcessJobResult(jobResultDTOList);
        context.put("jobResults", jobResultDTOList);
    }

    /**
     * Same for the watcher's results. The job, sync and watcher pages each put their own list
     * under "jobResults".
     */
    private void addLatestWatcherResults(Map<String, Object> context) {
        List<JobResultDTO> jobResultDTOList = this.jobWatchService.findLatest(0, 10);
        customProcessJobResult(jobResultDTOList);
        context.put("jobResults", jobResultDTOList);
    }

    /**
     * Rewrites the DTOs in place for display, so the list must not be reused with the raw stored
     * values.
     */
    private void customProcessJobResult(List<JobResultDTO> jobResultDTOList) {
        for (JobResultDTO jobResult : jobResultDTOList) {

            if (jobResult.getSourceGroups() != null) {

                // The short form is the first group, and the full form uses ", " in place of ";".
                // Example: "g1;g2" gives short "g1" and full "g1, g2".
                String[] tmpSourceGroups = jobResult.getSourceGroups().split(";");
                jobResult.setShortSourceGroups(tmpSourceGroups.length > 0 ? tmpSourceGroups[0] : "");
                jobResult.setSourceGroups(jobResult.getSourceGroups().replaceAll(";", ", "));

            }

            if (jobResult.getTargetGroup() != null) {
                String[] tmpTargetGroup = jobResult.getTargetGroup().split(";");
                jobResult.setShortTargetGroup(tmpTargetGroup.length > 0 ? tmpTargetGroup[0] : "");
                jobResult.setTargetGroup(jobResult.getTargetGroup().replaceAll(";", ", "));

            }

            // Times are turned into UTC strings with the shared formatter only when present.
            if (jobResult.getStartTime() != null) {
                jobResult.setStartTimeAsUTC(DTF_UTC.format(jobResult.getStartTime().toInstant().atZone(ZoneId.of("UTC"))));
            }

            if (jobResult.getEndTime() != null) {
                jobResult.setEndTimeAsUTC(DTF_UTC.format(jobResult.getEndTime().toInstant().atZone(ZoneId.of("UTC"))));
            }
        }
    }

    /**
     * Builds a dropdown list of group names with "" at the front as the empty choice. Example:
     * groups a and b give ["", a, b], with a and b in the set's order. Null gives an empty list
     * with no blank entry.
     */
    private static List<String> convertGroupToListOfString(Set<Group> groups) {
        if (groups == null) {
            return Collections.EMPTY_LIST;
        }

        List<String> retVal = groups.stream().map(Group::getName).collect(Collectors.toList());
        // The list from Collectors.toList is added to. The null branch returns the shared
        // immutable empty list, which is never added to.
        retVal.add(0, "");
        return retVal;
    }

    /**
     * Joins the group names with commas in the set's iteration order. Null gives "".
     */
    private static String convertGroupToString(Set<Group> groups) {
        if (groups == null) {
            return "";
        }

        return groups.stream().map(Group::getName).collect(Collectors.joining(","));
    }

    /**
     * Overload without messages, used when the SAML page is opened with GET.
     */
    private void renderSamlVM(HttpServletResponse response) throws IOException {
        renderSamlVM(response, null, null);
    }

    /**
     * Shows the three stored SSO settings, the messages and a fresh XSRF token.
     */
    private void renderSamlVM(HttpServletResponse response, String successMessage, String errorMessages) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("samlIdp", DAO.getSamlIdp());
        context.put("samlMapping", DAO.getSamlMapping());
        context.put("idpConfig", DAO.getIdpConfig());

        // The choice of identity provider configs is restricted to the OIDC type.
        context.put("idpConfigs", idpConfigService.getIdpConfigs(IdpSearchParameters.builder().setSsoTypeRestriction(SsoType.OIDC).build()));

        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);

        String token = xsrfTokenGenerator.generateToken();
        context.put("atl_token", token);

        renderer.render("templates/SAML_IUM.vm", context, response.getWriter());
    }

    /**
     * Redirects to the login URI with the full current URL, query included, as the return target.
     */
    private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * The return URI is built before the session is invalidated.
     */
    private void forceToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        URI origin = getUri(request);
        // getSession() creates a session when none exists, so invalidate always has one to end.
        request.getSession().invalidate();
        response.sendRedirect(loginUriProvider.getLoginUri(origin).toASCIIString());
    }

    /**
     * Rebuilds the request URL and adds "?" and the query string when there is one. Example:
     * .../config with query page=sync gives .../config?page=sync.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    private void renderSideLicenseVM(final HttpServletResponse response) throws IOException {
        renderSideLicenseVM(response, null, null);
    }

    /**
     * Shows the stored side license with the messages and a fresh token.
     */
    private void renderSideLicenseVM(final HttpServletResponse response, String successMessage, String errorMessages) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("sideLicense", getSideLicense());
        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);

        String token = xsrfTokenGenerator.generateToken();
        context.put("atl_token", token);
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/sidelicense_IUM.vm", context, response.getWriter());

    }

    /**
     * Renders the queue page that users would see, built from the stored design, timing and
     * redirect settings. "fake" marks it as a preview.
     */
    private void renderPreviewVM(final HttpServletResponse response, String successMessage, String errorMessages) throws IOException {
        Map<String, Object> context = new HashMap<>();

        String baseurl = applicationProperties.getBaseUrl();
        context.put("baseurl", baseurl);
        context.put("origin", "");
        // The origin is left empty for the preview.
        context.put("fake", Boolean.TRUE);

        context.put("urlLogo", DAO.getUrlLogo());
        context.put("heightLogo", DAO.getHeightLogo());

        context.put("duration", DAO.getDuration());
        context.put("inactivityDuration", DAO.getInactivityDuration());
        context.put("removalInactivityDuration", DAO.getRemovalInactivityDuration());
        context.put("redirUrl", DAO.getSamlIdp());

        context.put("queueMessage", DAO.getQueueMessage() );
        context.put("tempDisconnect", DAO.getTempDisconnectMessage() );

        context.put("urlRest", DAO.getUrlRest());
        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);
        // This replaces the baseurl put earlier, so the template receives the absolute base URL.
        context.put("baseurl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));

        String token = xsrfTokenGenerator.generateToken();
        context.put("atl_token", token);

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/queue_IUM.vm", context, response.getWriter());
    }

    /**
     * Stores null as "" and returns the value actually stored, so a missing field clears the
     * setting rather than leaving it unchanged.
     */
    public String setValue(String key, String value) {
        if (value == null) {
            value = "";
        }

        DAO.setValue(key, value);
        return value;
    }

    /**
     * Returns defValue for an empty or unparsable value and logs the parse failure. Example:
     * ("abc", 7) returns 7.
     */
    private static int safeParseInt(String value, int defValue) {
        if (StringUtils.isEmpty(value)) {
            return defValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
            return defValue;
        }
    }

    /**
     * Only null and the zero-length string count as empty. A string of spaces does not.
     */
    private boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Returns the stored side license as is. The debug log only records whether it is set, never
     * its content.
     */
    public String getSideLicense() {
        String sideLicense = DAO.getSideLicense();
        if (LOG.isDebugEnabled()) {
            LOG.debug("sideLicense set= " + !StringUtils.isEmpty(sideLicense));
        }
        return sideLicense;
    }

    /**
     * Stores the side license without reloading it in ConditionEvaluatorImpl or publishing it,
     * unlike the POST branch.
     */
    public void setSideLicense(String sideLicense) {

        DAO.updateSideLicense(sideLicense);

    }

    /**
     * Clears the side license by storing null through the same DAO setter.
     */
    public void deleteSideLicense() {
        DAO.updateSideLicense(null);
    }

    /**
     * Reads the audit coverage level from the global settings. The stored object is cast to
     * String.
     */
    private String getAuditUserManagement() {
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        return (String) settings.get(AUDIT_USER_MANAGEMENT);
    }

    /**
     * Writes the level into the global settings under the same key that getAuditUserManagement
     * reads.
     */
    private void setAuditUserManagement(String key) {
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        settings.put(AUDIT_USER_MANAGEMENT, key);
    }

    /**
     * Persists the checkbox state, then sets the live level of the package logger: DEBUG when
     * true, WARN when false.
     */
    private void setDebugLogger(boolean b) {
        DAO.updateLoggerLevel(b);

        // The level changes immediately through LoggingManager, without waiting for a restart.
        this.loggingManager.setLogLevel("de.landevex.jira.addon.IUM", b ? "DEBUG" : "WARN");

    }

    /**
     * True only when the package logger's own level is DEBUG. Example: INFO or an inherited null
     * level gives false. Each call also writes the current level at warn level.
     */
    private static boolean getDebugLogger() {
        final org.apache.log4j.Logger logger = getLogger("de.landevex.jira.addon.IUM");

        if (LOG.isWarnEnabled()) {
            LOG.warn("IntelligentUserManagerConfigServlet="
                    + ((logger != null && logger.getLevel() != null) ? logger.getLevel().toString() : "NULL"));
        }

        if (logger != null && logger.getLevel() != null) {
            return logger.getLevel() == Level.DEBUG;
        }

        return false;
    }

    /**
     * "root" maps to the log4j root logger, and any other name to the logger of that name.
     */
    private static org.apache.log4j.Logger getLogger(final String loggerName) {
        return ("root".equals(loggerName)) ? org.apache.log4j.Logger.getRootLogger() : org.apache.log4j.Logger.getLogger(loggerName);
    }

    /**
     * True when the first version number is above 7. Examples: [8, 20] gives true, [7, 13] gives
     * false, and a null or empty array gives false.
     */
    private boolean isJira8x() {

        int[] versions = this.buildUtilsInfo.getVersionNumbers();

        // major version 8 or newer
        if (versions != null && versions.length > 0 && versions[0] > 7) {
            return true;
        }

        return false;
    }

    /**
     * Adds up comma-separated queue sizes. Example: "5,3,0" gives 8, and an empty or null string
     * gives 0.
     */
    private int computeQueueSize(String queueSize) {
        int retVal = 0;

        if (StringUtils.isEmpty(queueSize)) {
            return retVal;
        }

        // Every field must parse as an int. "5,x" or an inner empty field such as "5,,0" throws
        // NumberFormatException, while trailing empty fields are dropped by split.
        return Arrays.stream(queueSize.split(",")).map(Integer::parseInt).reduce(Integer.valueOf(retVal), Integer::sum);
    }

    /**
     * Thin wrappers around the DAO audit month and year. The setters take the strings parsed from
     * monthAudit, and renderAdminVM treats -1 from the getters as nothing selected.
     */
    private void setMonthAudit(String month)
    {
        DAO.updateMonthAudit(month);
    }

    private int getMonthAudit()
    {
        return DAO.getMonthAudit();
    }

    private void setYearAudit(String year)
    {
        DAO.updateYearAudit(year);
    }

    private int getYearAudit()
    {
        return DAO.getYearAudit();
    }
}
