/*
 * Decides, for each request from a logged-in, active user, whether to let it through, grant the
 * user a slot, redirect it, or show a waiting-queue page instead. doFilter applies its checks in a
 * fixed order: the pass-through exemptions come first, then the group checks, the disable and
 * restore URIs, and a few special paths. Only after those does it ask
 * IntelligentUserManagerHelper.enableUserFromGroup for a slot. When a slot is granted, the request
 * goes on, possibly after a one-time redirect guarded by the IUMREDIRECT session attribute, a
 * warning cookie update, or a redirect to a location stored in SharedCacheService under the
 * JSESSIONID value. When no slot is granted, renderQueueVM writes the queue template.
 * doGlobalRedirect and isOffSiteLocation pick where a disable or restore request lands, limiting
 * the origin parameter to locations under the configured base URL.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.landevex.jira.addon.IUM.analytical.UserActionEventType;
import de.landevex.jira.addon.IUM.cache.SharedCacheService;
import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.config.RestRoute;
import de.landevex.jira.addon.IUM.impl.CurrentUser;
import de.landevex.jira.addon.IUM.impl.IUMHelperCacheService;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;
import de.landevex.jira.addon.IUM.impl.PublisherHelper;
import de.landevex.jira.addon.IUM.impl.Quota;
import de.landevex.jira.addon.IUM.listener.IUMListener;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;
import de.landevex.jira.addon.IUM.utils.JSONUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A Spring component whose fields are only injected services plus the shared cache. All
 * per-request decisions use the HTTP session, cookies and static helpers such as DAO, IUMListener
 * and IntelligentUserManagerHelper, so one instance serves all requests concurrently.
 */
@Component
@UnrestrictedAccess
public class IntelligentUserManagerCerberosFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(IntelligentUserManagerCerberosFilter.class);
    /**
     * Name of the request parameter that carries a return location; both doGlobalRedirect and
     * renderQueueVM read it before they fall back to the referer header.
     */
    public static final String ORIGIN = "origin";
    /**
     * Matched with contains, so any request URI holding this substring, for example
     * /ctx/secure/restore?x=1, takes the restore branches.
     */
    public static final String URI_RESTORE = "secure/restore";
    /**
     * Matched with contains like URI_RESTORE; renderQueueVM also refuses a referer containing this
     * text as the origin, so the queue page never points back to the disable URI.
     */
    public static final String URI_DISABLE = "secure/disable";
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final ApplicationAuthorizationService applicationAuthorizationService;
    @ComponentImport
    private final IssueSecurityLevelManager issueSecurityLevelManager;
    @ComponentImport
    private final PermissionManager permissionManager;

    @ComponentImport
    private final IssueManager issueManager;

    @ComponentImport
    private final ProjectManager projectManager;

    @ComponentImport
    private PageBuilderService pageBuilderService;

    @ComponentImport
    private final TemplateRenderer renderer;

    /**
     * Holds redirect locations keyed by the JSESSIONID cookie value; getStoredCurrentSession reads
     * them with getAndRemove, so each stored location is used for at most one redirect.
     */
    private final SharedCacheService sharedCacheService;

    /**
     * Resolved through ComponentAccessor when the instance is built rather than injected; used
     * only to turn assignee names found in REST bodies into users.
     */
    private UserManager userManagerJira = ComponentAccessor.getUserManager();

    /**
     * Only stores the collaborators; no lookups or configuration reads happen here, so
     * construction does not depend on DAO or RestRoute being loaded.
     */
    @Inject
    public IntelligentUserManagerCerberosFilter(TemplateRenderer renderer,
                                                PageBuilderService pageBuilderService,
                                                IssueSecurityLevelManager issueSecurityLevelManager,
                                                IssueManager issueManager,
                                                ApplicationAuthorizationService applicationAuthorizationService,
                                                JiraAuthenticationContext jiraAuthenticationContext,
                                                ApplicationProperties applicationProperties,
                                                PermissionManager permissionManager,
                                                ProjectManager projectManager,
                                                SharedCacheService sharedCacheService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.pageBuilderService = pageBuilderService;
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.issueManager = issueManager;
        this.applicationAuthorizationService = applicationAuthorizationService;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.sharedCacheService = sharedCacheService;
    }

    /**
     * The filter holds no resources of its own, so init and destroy have nothing to set up or
     * release.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    /**
     * Every branch below ends with a return or reaches the end, so each request gets exactly one
     * outcome: chain.doFilter, a redirect, an empty response or the queue page. Moving a check
     * changes which users it applies to, because the exemptions above the group checks apply to
     * everyone.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The cast assumes an HTTP request; the filter is only meaningful for HTTP traffic, and a
        // non-HTTP request would fail here with ClassCastException.
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;

        if (log.isDebugEnabled()) {
            log.debug("IntelligentUserManagerCerberosFilter doFilter requestURI =" +
                    ((httpServletRequest.getRequestURI() != null) ? httpServletRequest.getRequestURI() : "N/A") +
                    ", servletPath=" +
                    ((httpServletRequest.getServletPath() != null) ? httpServletRequest.getServletPath() : "N/A") +
                    ", pathInfo=" +
                    ((httpServletRequest.getPathInfo() != null) ? httpServletRequest.getPathInfo() : "N/A") +
                    ", user=" +
                    ((httpServletRequest.getRemoteUser() != null) ? httpServletRequest.getRemoteUser() : "N/A") +
                    ", referer=" +
                    ((httpServletRequest.getHeader("referer") != null) ? httpServletRequest.getHeader("referer") : "N/A"));
        }

        // Anonymous requests are never gated, which keeps the login flow reachable for users who
        // do not yet have a session.
        if (!jiraAuthenticationContext.isLoggedInUser()) {
            log.debug("IntelligentUserManagerCerberosFilter doFilter unauthenticated =");
            chain.doFilter(request, response);
            return;
        }

        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // A user who is missing or deactivated is passed on untouched; Jira's own handling decides
        // what such a user may see.
        if (user == null || !user.isActive()) {
            chain.doFilter(request, response);
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("IntelligentUserManagerCerberosFilter doFilter current user =" + user.getName());
        }

        // Static flag owned by IUMListener; while it is false the filter is fully transparent for
        // every request.
        if (!IUMListener.PLUGIN_ENABLED) {
            chain.doFilter(request, response);
            return;
        }

        // REST requests that are never watched
        if (httpServletRequest.getRequestURI() != null && (
                httpServletRequest.getRequestURI().contains("/rest/IUM/latest/apps") ||
                        httpServletRequest.getRequestURI().contains("/rest/IUM/latest/check") ||
                        httpServletRequest.getRequestURI().contains("/rest/IUM/latest/retry") ||
                        httpServletRequest.getRequestURI().contains("/rest/lastlog") ||
                        httpServletRequest.getRequestURI().contains("/rest/plugins/") ||
                        httpServletRequest.getRequestURI().contains("/rest/wrm") ||
                        httpServletRequest.getRequestURI().contains("/rest/bamboo") ||
                        httpServletRequest.getRequestURI().contains("/rest/analytics") ||
                        httpServletRequest.getRequestURI().contains("/rest/gadget/1.0/login")
        )) {
            if (log.isDebugEnabled()) {
                log.debug("NonWatchedRestRequest=" + httpServletRequest.getRequestURI() + " ," +
                        "servletPath=" + ((httpServletRequest.getServletPath() != null) ? httpServletRequest.getServletPath() : "NULL"));
            }
            chain.doFilter(request, response);
            return;
        }

        // REST, add protection only for configured rest uri or bearer token requests
        final boolean shouldInterceptRestRequest = shouldInterceptRestRequest(httpServletRequest) || shouldInterceptOAuthRequest(httpServletRequest);
        // A /rest/ URI that matches no configured route and carries no Bearer token is passed
        // through without any slot handling.
        if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains("/rest/") && !shouldInterceptRestRequest) {
            if (log.isDebugEnabled()) {
                log.debug("NonWatchedRestRequest=" + httpServletRequest.getRequestURI() + " ," +
                        "servletPath=" + ((httpServletRequest.getServletPath() != null) ? httpServletRequest.getServletPath() : "NULL"));
            }

            chain.doFilter(request, response);
            return;
        }

        // With an invalid license no user is gated; all the remaining slot logic runs only for
        // licensed installations.
        if (!ConditionEvaluatorImpl.isLicenseValid()) {
            chain.doFilter(request, response);
            return;
        }

        // The login and logout pages always pass, so a user without a slot can still log in or
        // out. Matching uses contains, so the checks apply at any context path.
        if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains("/login.jsp")) {
            chain.doFilter(request, response);
            return;
        }

        if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains("/logout.action")) {
            chain.doFilter(request, response);
            return;
        }

        if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains("/secure/Logout")) {
            chain.doFilter(request, response);
            return;
        }

        // True only when the request is already intercepted as REST and the user's name is in the
        // configured list; a listed user calling a non-intercepted URI is treated like anyone
        // else.
        final boolean isRestAuthorizeUser = shouldInterceptRestRequest && isRestAuthorizeUser(user);

        // only users from the IUM disabled groups are filtered
        if (!isRestAuthorizeUser && !IntelligentUserManagerHelper.isUserInGroups(user, DAO.getIUMGroupsDisabled())) {
            if (log.isDebugEnabled()) {
                log.debug("IntelligentUserManagerCerberosFilter " + user.getName() + " is not belong to IUM Disable :" + DAO.getIUMGroupsDisabled() + "  ==> forward doFilter ");
            }
            chain.doFilter(request, response);
            return;
        }

        // quick fix for ServiceDesk servlet requests
        if (httpServletRequest.getServletPath() != null && httpServletRequest.getServletPath().contains("/servicedesk") && "POST".equalsIgnoreCase(httpServletRequest.getMethod())) {
            if (log.isDebugEnabled()) {
                log.debug("special case for servletPath/xhr request for ServiceDesk " + httpServletRequest.getServletPath());
            }
            // This check runs before any slot is granted, so POSTs under /servicedesk from users
            // of the disabled groups reach the chain with the original request and no XSS wrapper.
            chain.doFilter(httpServletRequest, response);
            return;
        }

        // Secure disable
        if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains(URI_DISABLE)) {
            if (log.isDebugEnabled()) {
                log.debug("Received disable url=" + URI_DISABLE + " " + httpServletRequest.getRequestURI() + " ," +
                        "servletPath=" + ((httpServletRequest.getServletPath() != null) ? httpServletRequest.getServletPath() : "NULL"));
            }

            // The group check below uses this request parameter, while the removal-cache entry is
            // keyed by the logged-in user's name.
            String username = request.getParameter("username");
            // A missing or empty parameter cannot be checked against the groups, so the user is
            // sent to the context root instead.
            if (username == null || username.length() == 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Empty username for " + URI_DISABLE + " redirect '/' ");
                }
                ((HttpServletResponse) response).sendRedirect(httpServletRequest.getContextPath() + "/");
                return;
            }

            if (username != null && username.length() > 0 && IntelligentUserManagerHelper.isUserInGroups(username, DAO.getIUMGroups())) {
                if (log.isDebugEnabled()) {
                    log.debug("Redirect to the saved url | referrer | base url " + applicationProperties.getBaseUrl());
                }
                // user already has a slot, remove him from the removal cache
                IUMHelperCacheService.getInstance().removeUserFromRemovalCache(user.getName());
                // The user already counts as enabled, so the redirect returns them to the origin,
                // the referer or the root as decided by doGlobalRedirect.
                doGlobalRedirect(httpServletRequest, (HttpServletResponse) response);
                return;
            }


            if (log.isDebugEnabled()) {
                log.debug("Redirect user " + username + " to the queue ");
            }
            // user without a slot is put on the waiting queue
            renderQueueVM(username, IntelligentUserManagerHelper.getQuotaForGroupOfUsername(username), httpServletRequest, (HttpServletResponse) response);
            return;
        }

        // Users already in the enabled groups pass through without a new slot request, unless the
        // request is an intercepted REST call or comes from a REST-authorized user; those take the
        // REST branch below.
        if (!isRestAuthorizeUser  && !shouldInterceptRestRequest  && IntelligentUserManagerHelper.isUserInGroups(user, DAO.getIUMGroups())) {
            //if user has already a slot
            httpServletRequest.getSession().setAttribute("IUMREDIRECT", null);
            // ## Secure Restore ## //
            if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains(URI_RESTORE)) {
                if (log.isDebugEnabled()) {
                    log.debug("Received restore url=" + URI_RESTORE + "  " + httpServletRequest.getRequestURI() + " ," +
                            "servletPath=" + ((httpServletRequest.getServletPath() != null) ? httpServletRequest.getServletPath() : "NULL"));
                }
                // A restore from a user who already holds a slot only cancels the pending removal
                // and redirects; no slot is requested.
                IUMHelperCacheService.getInstance().removeUserFromRemovalCache(user.getName());
                doGlobalRedirect(httpServletRequest, (HttpServletResponse) response);
                return;
            }

            if (log.isDebugEnabled()) {
                log.debug("IntelligentUserManagerCerberosFilter user " + user.getName() + " belong to IUM Enable :" + DAO.getIUMGroups() + "  ==> forward doFilter ");
            }
            // allow only users from the first group
            chain.doFilter(request, response);
            return;
        }


        // push notifications are answered with an empty OK response
        if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains("/plugins/servlet/nfj/PushNotification")) {
            // The notification endpoint never reaches the chain for these users. It receives an
            // empty 200 with zero content length, so the client sees success without any
            // processing.
            HttpServletResponse httpServletResponse = ((HttpServletResponse) response);
            httpServletResponse.setStatus(HttpServletResponse.SC_OK);
            httpServletResponse.setContentLength(0);
            httpServletResponse.getWriter().flush();
            return;
        }

        // OAuth consent
        if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains("/plugins/servlet/oauth2/consent")) {
            // The user is simulated into an enabled group before the consent page runs, so the
            // OAuth consent step works without a regular slot.
            IntelligentUserManagerHelper.simulateUserToEnabledGroup(user);
            chain.doFilter(request, response);
            return;
        }

        // ignore get avatars
        if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains("/secure/viewavatar")) {
            // Avatar images are served after the same group simulation, so pages rendered for
            // queued users can still load avatars.
            IntelligentUserManagerHelper.simulateUserToEnabledGroup(user);
            chain.doFilter(request, response);
            return;
        }

        // XSSFilter for cross site scripting protection
        final XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper((HttpServletRequest) request, applicationProperties);

        // Intercepted REST traffic never goes through enableUserFromGroup or the queue page; it is
        // always forwarded after a group simulation.
        if (isRestAuthorizeUser || shouldInterceptRestRequest) {

            if (log.isDebugEnabled()) {
                log.debug("InterceptRestRequest=" + httpServletRequest.getRequestURI() + ", isRestAuthorizeUser =" + isRestAuthorizeUser + " ," +
                        "servletPath=" + ((httpServletRequest.getServletPath() != null) ? httpServletRequest.getServletPath() : "NULL"));
            }

            if (isRestAuthorizeUser) {
                // REST-authorized users are simulated into all enabled groups, not just one,
                // before the call proceeds.
                IntelligentUserManagerHelper.simulateUserToALLEnabledGroup(user);

                // A servlet request body can be read only once, so for /rest/api calls the body is
                // read through the caching wrapper, and that wrapper, not the original request, is
                // what is forwarded.
                if(httpServletRequest.getRequestURI().contains("/rest/api")) {
                    //Create a new wrapper for the request and cache the body
                    final CachedBodyHttpServletRequestWrapper wrappedRequest = new CachedBodyHttpServletRequestWrapper(httpServletRequest);

                    try {
                        // Extract assignee values from the request body
                        final List<String> userNames = getAllValueForKey(wrappedRequest, "assignee");

                        // Every user named as an assignee in the body is also simulated into an
                        // enabled group, so the API call can work on users who currently hold no
                        // slot.
                        if (userNames != null && userNames.size() > 0) {
                            for (String userName : userNames) {
                                // Apply the logic to simulate the assignee user to an enabled group
                                IntelligentUserManagerHelper.simulateUserToEnabledGroup(userManagerJira.getUserByName(userName));
                            }
                        }
                    } catch (Exception e) {
                        // A body that cannot be parsed or a failed lookup is only logged; the
                        // request is still forwarded below.
                        log.error("Exception " + e.getMessage(), e);
                    }

                    //Forward the wrapped request
                    chain.doFilter(wrappedRequest, response);
                }else{
                    // Other REST calls from authorized users, such as non-/rest/api paths,
                    // continue through the XSS wrapper without inspecting the body.
                    chain.doFilter(xssRequest, response);
                }
            } else {
                // Intercepted requests from users who are not REST-authorized, for example any
                // Bearer-token call, simulate only the calling user.
                IntelligentUserManagerHelper.simulateUserToEnabledGroup(user);
                chain.doFilter(xssRequest, response);
            }

            return;

        }

        // Forwards the original request rather than the wrapper, so no XSS wrapping applies here.
        if (xssRequest.getRequestURI() != null && xssRequest.getRequestURI().contains("/rest/")) {
            if (log.isDebugEnabled()) {
                log.debug("RestRequest=" + httpServletRequest.getRequestURI() + " ," +
                        "servletPath=" + ((httpServletRequest.getServletPath() != null) ? httpServletRequest.getServletPath() : "NULL"));
            }
            chain.doFilter(request, response);
            return;
        }

        // ## Try to enable a route to manage ## //
        if (log.isDebugEnabled()) {
            log.debug("Attempt to enable route=" + xssRequest.getRequestURI() +
                    " for user " + user.getUsername());
        }
        // A non-null CurrentUser with a non-null user field means a slot was granted. Otherwise
        // the queue page is shown, using currentUser.noOfUsers as the queue size, or 0 when
        // currentUser itself is null.
        final CurrentUser currentUser = IntelligentUserManagerHelper.enableUserFromGroup(user, xssRequest);
        if (currentUser != null && currentUser.user != null) {
            // user has a slot, let the request through
            IntelligentUserManagerHelper.simulateUserToEnabledGroup(user);
            // force record the user activity on the database session table
            LandevexUserSessionTracker.forceRecordDBInteraction(httpServletRequest);
            // The session records which user received the slot.
            xssRequest.getSession().setAttribute("IUMUSER", user.getUsername());

            // redirect once to an issue link, so the page is loaded with the newly granted permissions
            String issueKey = getIssueLinkWithoutPermission(httpServletRequest, (HttpServletResponse) response);
            // The guard allows at most one redirect until the attribute is cleared. For example,
            // GET /browse/ABC-12 yields ABC-12; if the issue exists and is browsable, the response
            // is a 302 to the same URI with IUMREDIRECT set to TRUE. On the repeated request the
            // attribute is TRUE, so the redirect is skipped and the attribute is cleared below.
            if (issueKey != null && (httpServletRequest.getSession().getAttribute("IUMREDIRECT") == null || !(Boolean) httpServletRequest.getSession().getAttribute("IUMREDIRECT"))) {
                Issue issue = issueManager.getIssueByCurrentKey(issueKey);
                if (issue != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Redirect=" + xssRequest.getRequestURI() +
                                " for user " + user.getUsername() + " ASK BROWSE_PROJECTS");
                    }

                    // The flag must be set before the response is committed so that the follow-up
                    // request skips this branch; flushBuffer then commits the 302 and the method
                    // returns without calling the chain.
                    xssRequest.getSession().setAttribute("IUMREDIRECT", Boolean.TRUE);
                    ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
                    // permitted !!!
                    ((HttpServletResponse) response).setHeader("Location", httpServletRequest.getRequestURI());
                    ((HttpServletResponse) response).sendRedirect(httpServletRequest.getRequestURI());

                    ((HttpServletResponse) response).flushBuffer();
                    return;
                }
            }

            // The same one-time redirect applies to queue URLs under /projects, using the value
            // returned by getProjectLinkWithoutPermission as a project key.
            String projectKey = getProjectLinkWithoutPermission(httpServletRequest, (HttpServletResponse) response);
            if (projectKey != null && (httpServletRequest.getSession().getAttribute("IUMREDIRECT") == null || !(Boolean) httpServletRequest.getSession().getAttribute("IUMREDIRECT"))) {
                Project project = projectManager.getProjectObjByKey(projectKey);
                if (project != null && permissionManager.hasPermission(10, project, user)) {
                    xssRequest.getSession().setAttribute("IUMREDIRECT", Boolean.TRUE);
                    ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
                    // permitted !!!
                    ((HttpServletResponse) response).setHeader("Location", httpServletRequest.getRequestURI());
                    ((HttpServletResponse) response).sendRedirect(httpServletRequest.getRequestURI());

                    ((HttpServletResponse) response).flushBuffer();
                    return;
                }
            }
            // remove redirect
            httpServletRequest.getSession().setAttribute("IUMREDIRECT", null);

            // if my disconnection time is near, inform me about this
            final HttpServletResponse httpServletResponse = (HttpServletResponse) response;
            // A non-empty warning message is sent as the login_info_cookie cookie; when there is
            // no message, any existing cookie of that name is expired so an old warning is not
            // shown again.
            if (!StringUtils.isEmpty(currentUser.warningMessage)) {
                addWarnMessage2Response(httpServletRequest, httpServletResponse, "login_info_cookie", currentUser.warningMessage);
            } else {
                removeWarnMessage2Response(httpServletRequest, httpServletResponse, "login_info_cookie", currentUser.warningMessage);
            }

            // ## Secure Restore ## //
            // redirect after restore to the page that triggered the user restoration
            if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains(URI_RESTORE) && httpServletRequest.getMethod().equalsIgnoreCase("POST")) {
                if (log.isDebugEnabled()) {
                    log.debug("Received restore " + URI_RESTORE + " " + httpServletRequest.getRequestURI() + " ," +
                            "servletPath=" + ((httpServletRequest.getServletPath() != null) ? httpServletRequest.getServletPath() : "NULL"));
                }

                // Only POSTs to the restore URI are redirected here; a GET to it falls through to
                // the stored-location check and the chain.
                doGlobalRedirect(httpServletRequest, (HttpServletResponse) response);
                return;
            }

            // redirect to the location cached for the session cookie
            String myRedirLocation = getStoredCurrentSession(httpServletRequest);
            // Because the location is read with getAndRemove, only the first request after it was
            // stored redirects; later requests find nothing and continue down the chain.
            if (!StringUtils.isEmpty(myRedirLocation)) {
                httpServletResponse.sendRedirect(myRedirLocation);
            }else {
                // Proceed with the request
                chain.doFilter(xssRequest, response);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Unable to enabled route  " + xssRequest.getRequestURI() +
                        " for user " + user.getUsername());
            }
            // no slot: render waiting Velocity template - queue

            if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains(URI_RESTORE)) {
                if (log.isDebugEnabled()) {
                    log.debug("Redirect to waiting page " + URI_RESTORE);
                }
                renderQueueVM(user.getUsername(), currentUser != null ? currentUser.noOfUsers : 0, xssRequest, (HttpServletResponse) response);
            } else {
                // quick fix for ServiceDesk servlet requests
                if (xssRequest.getServletPath() != null && xssRequest.getServletPath().contains("/servicedesk") && "POST".equalsIgnoreCase(xssRequest.getMethod())) {
                    chain.doFilter(xssRequest, response);
                } else {
                    renderQueueVM(user.getUsername(), currentUser != null ? currentUser.noOfUsers : 0, xssRequest, (HttpServletResponse) response);
                }
            }

        }
    }

    /**
     * The setting is a comma-separated list compared with exact, case-sensitive equals and no
     * trimming. For example, with "svc1,svc2" both names match, but with "svc1, svc2" the second
     * entry is " svc2", so svc2 does not match. An empty or missing setting authorizes nobody.
     */
    private boolean isRestAuthorizeUser(ApplicationUser applicationUser) {
        String restAuthorizeUsers = DAO.getRestAuthorizeUsers();
        if (restAuthorizeUsers == null || restAuthorizeUsers.length() == 0) {
            return false;
        }
        String[] users = restAuthorizeUsers.split(",");
        for (String user : users) {
            if (applicationUser.getName().equals(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the JSESSIONID cookie value as the cache key and consumes the entry. Without the cookie
     * it returns an empty string, which the caller treats the same as no stored location.
     */
    private String getStoredCurrentSession(HttpServletRequest httpServletRequest) {
        final Optional<Cookie> cookieOptional = getCookieFromRequest(httpServletRequest, "JSESSIONID");
        if (log.isDebugEnabled()) {
            log.debug("Cookie JSESSIONID value {} ", cookieOptional.isPresent() ? "found" : "not found");
        }
        if (cookieOptional.isPresent()) {
            final String key = cookieOptional.get().getValue();
            String value = sharedCacheService.getAndRemove(key);
            if (log.isDebugEnabled()) {
                log.info("SAML filter retrieve for requestId {} authDest {}", key, value);
            }
            return value;
        }
        return "";
    }

    /**
     * A request without cookies yields a null array, which is replaced by an empty one. If several
     * cookies share the name, findAny may return any of them.
     */
    public Optional<Cookie> getCookieFromRequest(HttpServletRequest request, String cookieName) {
        Cookie[] cookies = Optional.ofNullable(request.getCookies())
                .orElse(new Cookie[0]);

        return Arrays.stream(cookies)
                .filter(cookie -> cookie.getName().equals(cookieName))
                .findAny();
    }

    /**
     * The URI must end with /browse/ followed by word characters or hyphens. For example,
     * /ctx/browse/ABC-12 yields ABC-12, while /ctx/browse/ABC-12/ with a trailing slash does not
     * match.
     */
    private static final String ISSUE_KEY_PATTERN = ".*/browse/([\\w\\-\\d]+)$";
    private static final Pattern ISSUE_PATTERN = Pattern.compile(ISSUE_KEY_PATTERN);
    // 'NFZ-2043' from URI: /projects/NFZ/issues/NFZ-2043
    private static final String ISSUE_KEY_PATTERN_2 = ".*/projects/([\\w\\-\\d]+)/issues/([\\w\\-\\d]+)";
    private static final Pattern ISSUE_PATTERN_2 = Pattern.compile(ISSUE_KEY_PATTERN_2);

    /**
     * Tries the /browse/ form first, then the /projects/.../issues/ form, and returns null when
     * neither matches the whole URI. Query strings are not part of getRequestURI, so they never
     * affect the match.
     */
    private String getIssueLinkWithoutPermission(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

        String strURI = httpServletRequest.getRequestURI();
        Matcher matcher = ISSUE_PATTERN.matcher(strURI);
        if (matcher.matches()) {
            return matcher.group(1);
        }

        matcher = ISSUE_PATTERN_2.matcher(strURI);
        // The second pattern always has two groups, so after a match the issue key is group 2;
        // group 1 is the project segment.
        if (matcher.matches() && matcher.groupCount() > 1) {
            return matcher.group(2);
        }
        return null;
    }

    /**
     * The middle group (.*) is greedy, so group 3 is the final path segment after the last slash.
     * That segment must consist of word characters or hyphens and end the URI.
     */
    private static final Pattern PROJECTS_PATTERN = Pattern.compile(".*/projects/([\\w\\-\\d]+)/queues/(.*)/([\\w\\-\\d]+)$");
    private static final String PROJECTS_KEY_PATTERN = ".*/projects/([\\w\\-\\d]+)/queues/(.*)/([\\w\\-\\d]+)$";

    /**
     * Returns null for any URI that is not under /projects/.../queues/ with at least one segment
     * after the queue part.
     */
    private String getProjectLinkWithoutPermission(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

        String strURI = httpServletRequest.getRequestURI();

        Matcher matcher = PROJECTS_PATTERN.matcher(strURI);
        if (matcher.matches() && matcher.groupCount() > 2) {
            return matcher.group(3);
        }

        return null;
    }

    /**
     * Chooses the target in a fixed order: first the origin parameter, checked with
     * isOffSiteLocation; then the referer with its own rules; finally the context root. Each path
     * sends exactly one redirect and returns.
     */
    private void doGlobalRedirect(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
        // 1) use, if any, the redirect from request parameters. ?origin=my redirect
        String origin = httpServletRequest.getParameter(ORIGIN);
        if (origin != null && origin.length() > 0) {
            if (log.isDebugEnabled()) {
                log.debug("doGlobalRedirect  ==> " + origin + " , baseUrl=" + applicationProperties.getBaseUrl() +
                        " , referer=" + ((httpServletRequest.getHeader("referer") != null) ? httpServletRequest.getHeader("referer") : "N/A"));
            }
            // check if someone tries to use the origin to redirect outside the base url
            if (isOffSiteLocation(origin)) {
                String referer = httpServletRequest.getHeader("referer");
                if (log.isDebugEnabled()) {
                    log.debug("doGlobalRedirect auth ==> " + applicationProperties.getBaseUrl() + " , referer=" +
                            ((referer != null) ? referer : "N/A"));
                }
                if (referer != null && referer.toLowerCase().startsWith("http") && referer.toLowerCase().startsWith(applicationProperties.getBaseUrl().toLowerCase()) ) {
                    httpServletResponse.sendRedirect(referer);
                    return;
                }

                httpServletResponse.sendRedirect(applicationProperties.getBaseUrl());
                return;
            }

            // An origin that is not off-site, such as a relative path like /browse/ABC-1 or a full
            // URL under the base URL, is used as given.
            httpServletResponse.sendRedirect(origin);
            return;

        }

        if (log.isDebugEnabled()) {
            log.debug("IntelligentUserManagerCerberosFilter doGlobalRedirect requestURI =" +
                    ((httpServletRequest.getRequestURI() != null) ? httpServletRequest.getRequestURI() : "N/A") +
                    ", servletPath=" +
                    ((httpServletRequest.getServletPath() != null) ? httpServletRequest.getServletPath() : "N/A") +
                    ", pathInfo=" +
                    ((httpServletRequest.getPathInfo() != null) ? httpServletRequest.getPathInfo() : "N/A") +
                    ", referer=" +
                    ((httpServletRequest.getHeader("referer") != null) ? httpServletRequest.getHeader("referer") : "N/A") +
                    ", user=" +
                    ((httpServletRequest.getRemoteUser() != null) ? httpServletRequest.getRemoteUser() : "N/A"));

            doDebugRequestData(httpServletRequest, httpServletResponse);
        }

        // Without an origin, a non-empty referer is followed only when the current request is a
        // disable or restore URI and the referer is not one itself; this avoids bouncing between
        // those two URIs.
        String referrer = httpServletRequest.getHeader("referer");
        if (referrer != null && referrer.length() > 0) {
            // no referrer from external domain
            if (referrer.startsWith("http") && !referrer.startsWith(applicationProperties.getBaseUrl())) {
                if (log.isDebugEnabled()) {
                    log.debug("doGlobalRedirect  ==> extern referrer " + referrer);
                }

                httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/");
                return;
            }

            // avoid circular redirection to disable/restore
            if (httpServletRequest.getRequestURI() != null &&
                    (httpServletRequest.getRequestURI().contains(URI_DISABLE) || httpServletRequest.getRequestURI().contains(URI_RESTORE)) &&
                    !referrer.contains(URI_DISABLE) && !referrer.contains(URI_RESTORE)) {
                if (log.isDebugEnabled()) {
                    log.debug("doGlobalRedirect  ==> referrer " + referrer);
                }
                httpServletResponse.sendRedirect(referrer);
                return;
            }
        }

        if (log.isWarnEnabled()) {
            log.warn("doGlobalRedirect  ==> /");
        }
        // just redirect to the base url
        httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/");
    }

    private boolean isOffSiteLocation(String location) {
        String normalized = location.replaceAll("[\\s\\p{Cntrl}]", "").replace('\\', '/').toLowerCase();
        String base = applicationProperties.getBaseUrl().toLowerCase();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // An empty base URL skips the on-site test, so every absolute or scheme-bearing location
        // counts as off-site.
        if (!base.isEmpty() && (normalized.equals(base) || normalized.startsWith(base + "/")
                || normalized.startsWith(base + "?") || normalized.startsWith(base + "#"))) {
            return false;
        }
        return normalized.startsWith("http") || normalized.startsWith("//")
                || normalized.matches("^[a-z][a-z0-9+.\\-]*:.*");
    }

    /**
     * The cookie lives for 3600 seconds, one hour, on the context path, or on / when the context
     * path is empty. Unless Seraph is configured for insecure cookies, the Secure flag follows
     * request.isSecure(), so plain-HTTP requests still receive a cookie without Secure.
     */
    public static Cookie addWarnMessage2Response(HttpServletRequest request, HttpServletResponse response, String name, String value) {
        int maxAge = 3600;
        String path = request.getContextPath();
        if (StringUtils.isEmpty(path)) {
            path = "/";
        }

        boolean isInsecureCookie = SecurityConfigFactory.getInstance().isInsecureCookie();
        if (log.isDebugEnabled()) {
            log.debug("setCookie " + name + ":" + value + " path : " + path + " maxAge : " + maxAge +
                    (isInsecureCookie ? " insecure" : " secure"));
        }
        Cookie cookie = new Cookie(name, value);

        cookie.setMaxAge(maxAge);
        cookie.setPath(path);
        if (!isInsecureCookie) {
            // secure cookie, check the protocol
            cookie.setSecure(request.isSecure());
        }
        response.addCookie(cookie);
        return cookie;
    }

    /**
     * Only the first cookie with the given name is expired. Its value is blanked and its max age
     * set to 0 before it is added back to the response; if the request has no cookies, nothing is
     * written.
     */
    private void removeWarnMessage2Response(HttpServletRequest request, HttpServletResponse response, String name, String value) {
        Cookie cookies[] = request.getCookies();
        if (cookies == null) {
            return;
        }

        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(name)) {
                // remove helper cookie
                cookie.setValue("");
                cookie.setMaxAge(0);
                response.addCookie(cookie);
                break;
            }
        }
    }


    // renders the login template with the submitted login parameters
    private void renderLoginVM(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Copies the login form parameters unchanged into the template context and renders
        // login_IUM.vm as UTF-8 HTML.
        String user = request.getParameter("os_username");
        String pass = request.getParameter("os_password");
        String dest = request.getParameter("os_destination");

        final Map<String, Object> context = new HashMap<String, Object>();
        context.put("user", user);
        context.put("pass", pass);
        context.put("dest", dest);

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/login_IUM.vm", context, response.getWriter());
    }

    /**
     * Takes the queue size and the free slot count from the quota of the user's group.
     */
    private void renderQueueVM(String username, Quota quota, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("quota= " + quota);
        }

        // Free slots are passed through as given; the final overload shows them only when the
        // count is positive.
        renderQueueVM(username, quota.getQueueSizes(), quota.getFreeSlots(), request, response);
    }

    /**
     * Passes -1 for free slots, which the final overload treats as unknown and leaves out of the
     * template context.
     */
    private void renderQueueVM(String username, int noOfUsers, HttpServletRequest request, HttpServletResponse response) throws IOException {
        renderQueueVM(username, noOfUsers, -1, request, response);
    }

    /**
     * Writes the web resource tags first and then the queue template into the same writer, so the
     * template's markup follows the resources it needs. The origin comes from the parameter or a
     * suitable referer, and the fallback link depends on whether the request is under
     * /servicedesk.
     */
    private void renderQueueVM(String username, int noOfUsers, int freeSlots, HttpServletRequest request, HttpServletResponse response) throws IOException {

        final String baseurl = applicationProperties.getBaseUrl();

        // use the origin parameter, else fall back to the referrer
        String origin = request.getParameter(ORIGIN);
        // A referer becomes the origin only if it is not the disable URI or the login page, so
        // returning from the queue does not loop back into either one.
        if (origin == null || origin.length() == 0) {
            String referrer = request.getHeader("referer");
            if (referrer != null && !referrer.contains(URI_DISABLE) && !referrer.contains("/login.jsp")) {
                if (log.isDebugEnabled()) {
                    log.debug("Retrive referrer from request: " + referrer + " update latest ref");
                }
                origin = referrer;
            }
        }

        boolean isServiceDesk = request.getServletPath() != null && request.getServletPath().contains("/servicedesk");

        final Map<String, Object> context = new HashMap<String, Object>();
        context.put("origin", origin);
        context.put("baseurl", baseurl);

        context.put("applicationProperties", applicationProperties);

        if (isServiceDesk) {
            context.put("isServiceDesk", "YES");
            // back from waiting page !!!
            context.put("redirUrl", baseurl + "/servicedesk/");
        } else {
            // the default redirect
            context.put("redirUrl", baseurl + "/secure/Dashboard.jspa");
        }

        context.put("queueSize", noOfUsers);

        // A count of 0 or the -1 sentinel leaves freeSlots out of the context, so the template
        // sees it only when at least one slot is free.
        if (freeSlots > 0) {
            context.put("freeSlots", freeSlots);
        }

        context.put("duration", DAO.getDuration());
        context.put("urlLogo", DAO.getUrlLogo());
        context.put("heightLogo", DAO.getHeightLogo());
        context.put("queueMessage", DAO.getQueueMessage());
        context.put("tempDisconnect", DAO.getTempDisconnectMessage());

        context.put("username", username);

        if (log.isDebugEnabled()) {
            log.debug("context= " + context.toString());
        }

        response.setContentType("text/html;charset=utf-8");

        // Both resource sets must be required before drainIncludedResources is called; anything
        // required after the drain would not be written to this page.
        pageBuilderService.assembler().resources().requireWebResource("de.landevex.jira.addon.IUM.IntelligentUserManager:IUM-Check-resources");
        pageBuilderService.assembler().resources().requireWebResource("de.landevex.jira.addon.IUM.IntelligentUserManager:login-resources");

        pageBuilderService.assembler().assembled().drainIncludedResources().writeHtmlTags(response.getWriter(), UrlMode.RELATIVE);

        renderer.render("templates/queue_IUM.vm", context, response.getWriter());

        // The event is emitted each time the queue page is rendered, and it always names the
        // logged-in user, even when the page was rendered for the username request parameter.
        PublisherHelper.emitUserActionEvent(jiraAuthenticationContext.getLoggedInUser(), null, UserActionEventType.USER_SLOT_REVOKED);

    }


    /**
     * Matches only the exact, case-sensitive prefix "Bearer " with a trailing space; a header such
     * as "bearer abc" is not intercepted.
     */
    private boolean shouldInterceptOAuthRequest(final HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");

        if (authorization != null && authorization.startsWith("Bearer ")) {
            return true;
        }

        return false;
    }


    /**
     * Returns false when no routes are configured. Otherwise any route appearing anywhere in the
     * URI counts: route /rest/api/2/issue matches /ctx/rest/api/2/issue/ABC-1.
     */
    private boolean shouldInterceptRestRequest(final HttpServletRequest request) {
        if (RestRoute.getInstance().isEmpty()) {
            return false;
        }
        final String path = request.getRequestURI();

        if (log.isDebugEnabled()) {
            log.debug("shouldInterceptRestRequest urlRest: {} stock ={}"
                    , path, String.join("|", RestRoute.getInstance().getAllRestRoutes()));
        }
        // REST protection for the configured routes
        return Arrays.stream(RestRoute.getInstance().getAllRestRoutes()).anyMatch(s -> path.indexOf(s) != -1);
    }

    /**
     * Called only while debug logging is enabled, yet it writes at warn level. It logs the query
     * string, cookie names only, headers with Authorization and Cookie masked, then parameters and
     * attributes; any exception while reading the request is logged instead of thrown.
     */
    private void doDebugRequestData(ServletRequest request, ServletResponse response) {
        try {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            if (httpRequest.getQueryString() != null) {
                log.warn("QueryString=" + httpRequest.getQueryString());
            }

            Cookie[] cookies = httpRequest.getCookies();
            for (Cookie cookie : cookies) {
                log.warn(cookie.getName() + " ***");
            }
            Enumeration<String> headerNames = httpRequest.getHeaderNames();
            if (headerNames != null) {
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    boolean isSecretHeader = "Authorization".equalsIgnoreCase(headerName) || "Cookie".equalsIgnoreCase(headerName);
                    log.warn(headerName + "=" + (isSecretHeader ? "***" : httpRequest.getHeader(headerName)));
                }
            }
            Enumeration parameterNames = httpRequest.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                String parameterName = (String) parameterNames.nextElement();
                log.warn(parameterName + "=" + httpRequest.getParameter(parameterName));
            }

            Enumeration attributeNames = httpRequest.getAttributeNames();
            while (attributeNames.hasMoreElements()) {
                String attributeName = (String) attributeNames.nextElement();
                log.warn(attributeName + "=" + httpRequest.getAttribute(attributeName));
            }
        } catch (Exception ex) {
            log.error("Exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * Reads the cached body as text, parses it into a generic map with JSONUtil and searches it
     * recursively for "assignee" values. A body that cannot be read or parsed gives an empty list,
     * never null.
     */
    public static List<String> getAllValueForKey(CachedBodyHttpServletRequestWrapper request, String key) {
        try {
            String requestBody = request.getRequestBodyAsString();
            // Parse the request body into a generic structure
            Map<String, Object> mapResults = JSONUtil.convertToGenericStructure(requestBody);
            // Recursively search for all values associated with the key
            List<String> results = JSONUtil.getAllValueForKey(mapResults, "assignee");
            log.info("results: " + results.toString());
            return results;
        } catch (Exception e) {
            log.error("Failed to log request details: " + e.getMessage(), e);
        }
        return Collections.emptyList();
    }
}
