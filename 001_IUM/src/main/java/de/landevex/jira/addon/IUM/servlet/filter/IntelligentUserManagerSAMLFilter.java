/*
 * Servlet filter that, when the license is valid and a SAML identity provider URL is configured,
 * intercepts SAML responses and applies the enabled/disabled group scheme to the user they name.
 * Before that, it stores the post-login destination (authDest, redirectTo or os_destination) in a
 * shared cache keyed by the JSESSIONID cookie, and getRedirectURL later reads and removes that
 * entry. A user unknown to Jira is passed down the chain with a response wrapper, then moved to
 * the disabled groups and redirected. A user in a disabled group is either enabled and marked as
 * logged in through session attributes, or shown a queue page rendered from a Velocity template.
 * performAction4UserToEnabledGroup separately rewrites Jira's per-request group cache by
 * reflection.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.cache.request.RequestCache;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.ImmutableSet;

import de.landevex.jira.addon.IUM.cache.SharedCacheService;
import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.CurrentUser;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;
import de.landevex.jira.addon.IUM.saml.SAMLHelper;
import de.landevex.jira.addon.IUM.utils.HTTPDebugUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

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
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerSAMLFilter implements Filter {

    private final static Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerSAMLFilter.class);
    /**
     * These fields are static but set by the injected constructor, so static code such as
     * isLocalDestination can read applicationProperties only after an instance has been built.
     */
    @ComponentImport
    private static PluginLicenseManager pluginLicenseManager;
    @ComponentImport
    private static ApplicationProperties applicationProperties;
    @ComponentImport
    private static TemplateRenderer renderer;
    /**
     * Holds the pending destination for each JSESSIONID value; doStoredCurrentSession writes it
     * and getStoredCurrentSession removes it as it reads it.
     */
    private final SharedCacheService sharedCacheService;

    @Inject
    public IntelligentUserManagerSAMLFilter(PluginLicenseManager pluginLicenseManager,
                                            ApplicationProperties applicationProperties, TemplateRenderer renderer, SharedCacheService sharedCacheService) {
        IntelligentUserManagerSAMLFilter.pluginLicenseManager = pluginLicenseManager;
        IntelligentUserManagerSAMLFilter.applicationProperties = applicationProperties;
        IntelligentUserManagerSAMLFilter.renderer = renderer;
        this.sharedCacheService = sharedCacheService;
    }


    /**
     * Taken from ComponentAccessor when the class is initialised rather than injected, and shared
     * by every instance and by the static performAction4UserToEnabledGroup.
     */
    private static UserManager userManagerJira = ComponentAccessor.getUserManager();
    private static final GroupManager groupManager = ComponentAccessor.getGroupManager();

    /**
     * No setup or teardown is needed, because all state comes from the constructor and the static
     * initialisers.
     */
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // The casts are unchecked, so the filter only handles HTTP requests.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // Without a valid license the filter does nothing but pass the request on.
        if (!ConditionEvaluatorImpl.isLicenseValid()) {
            chain.doFilter(request, response);
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.info("IntelligentUserManagerSAMLFilter doFilter debug request");
            HTTPDebugUtil.doDebugRequestData(request, response);
        }

        // An empty IdP setting means SAML is off and nothing else runs; a null value does not
        // match this check, so processing continues.
        if ("".equals(DAO.getSamlIdp())) {
            chain.doFilter(request, response);
            return;
        }
        // external login needs a stored authDest for redirection
        if (httpRequest.getRequestURI().contains("/plugins/servlet/external-login") && !StringUtils.isEmpty(httpRequest.getParameter("authDest"))) {
            doStoredCurrentSession(httpRequest, httpRequest.getParameter("authDest"));
        }
        // samlsso needs a stored redirectTo for redirection
        if (httpRequest.getRequestURI().contains("/plugins/servlet/samlsso") && !StringUtils.isEmpty(httpRequest.getParameter("redirectTo"))) {
            doStoredCurrentSession(httpRequest, httpRequest.getParameter("redirectTo"));
        }
        // /login.jsp needs a stored os_destination for redirection
        if (httpRequest.getRequestURI().contains("/login.jsp") && !StringUtils.isEmpty(httpRequest.getParameter("os_destination"))) {
            // When more than one of these checks matches, doStoredCurrentSession is called once
            // per match, each time with the same JSESSIONID key.
            doStoredCurrentSession(httpRequest, httpRequest.getParameter("os_destination"));
        }


        // All later parameter reads go through this wrapper, while cookie and URI lookups for the
        // redirect still use the unwrapped httpRequest.
        XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper((HttpServletRequest) request, applicationProperties);

        String samlPar = xssRequest.getParameter("SAMLResponse");
        if (LOG.isDebugEnabled()) {
            LOG.info("SAML Check SAMLResponse: " + samlPar);
        }
        // Without a SAMLResponse parameter this is an ordinary request, and it continues in
        // wrapped form.
        if (samlPar == null) {
            chain.doFilter(xssRequest, response);
            return;
        }
        String user = SAMLHelper.getSAMLUserFromSAMLResponse(samlPar);
        // If no user name can be taken from the response, the rest of the chain handles it.
        if (user == null) {
            chain.doFilter(xssRequest, response);
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.info("SAML user: " + user);
        }

        // Three user states are handled: not yet known to Jira, in an enabled group, or in a
        // disabled group; any other user passes through.
        ApplicationUser applicationUser = userManagerJira.getUserByName(user);
        String myRedirLocation = "";
        if (applicationUser == null) {
            if (LOG.isDebugEnabled()) {
                LOG.info("SAML userManagerJira user: {} = null", user);
            }
            // The chain runs first with a wrapped response and the user is then looked up again,
            // so an account created during the chain is found; the wrapper keeps any redirect the
            // chain issued, to use as a fallback target.
            LandevexResponseWrapper myWrapper = new LandevexResponseWrapper(httpResponse);
            chain.doFilter(xssRequest, myWrapper);
            myRedirLocation = getRedirectURL(httpRequest, myWrapper);
            applicationUser = userManagerJira.getUserByName(user);
            // The new account goes into the disabled groups, and the redirect is then sent on the
            // original response rather than on the wrapper.
            IntelligentUserManagerHelper.moveUserToDisabled(applicationUser);
            if (LOG.isDebugEnabled()) {
                LOG.debug("SAML user {} redirect to {}", applicationUser, myRedirLocation);
            }
            httpResponse.sendRedirect(myRedirLocation);
            return;
        } else if (IntelligentUserManagerHelper.isUserInGroups(applicationUser, DAO.getIUMGroups())) {
            chain.doFilter(xssRequest, response);
            return;
        } else if (IntelligentUserManagerHelper.isUserInGroups(applicationUser, DAO.getIUMGroupsDisabled())) {
            // A non-null user in the result means the user was enabled; otherwise its noOfUsers,
            // or 0 when the result itself is null, becomes queueSize on the queue page.
            CurrentUser currentUser = IntelligentUserManagerHelper.enableUserFromGroup(user, xssRequest);
            if (currentUser != null && currentUser.user != null) {
                ApplicationUser theUser = currentUser.user;
                // These session attributes use the names of Seraph's default authenticator, so
                // later requests see this user as logged in; the logged-out marker is cleared so
                // it does not take precedence.
                xssRequest.getSession().setAttribute("IUMUSER", theUser.getUsername());
                xssRequest.getSession().setAttribute("seraph_defaultauthenticator_user", theUser);
                xssRequest.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", null);
                xssRequest.setAttribute("os_authstatus", "success");
                xssRequest.setAttribute("loginfilter.already.filtered", Boolean.TRUE);
                // Passing null for the wrapper skips the chain's captured redirect, so the target
                // is the stored destination, then the IdP URL, then "/".
                myRedirLocation = getRedirectURL(httpRequest, null);
                if (LOG.isDebugEnabled()) {
                    LOG.info("SAML sendRedirect: {} user={} redirect={}", xssRequest.getRequestURI(), theUser.getUsername(), myRedirLocation);
                }
                httpResponse.sendRedirect(myRedirLocation);
                return;
            } else {
                // The queue page is written straight to the response and the chain is not called,
                // so the request ends here.
                renderQueueVM(currentUser != null ? currentUser.noOfUsers : 0, xssRequest, httpResponse);

            }

            return;
        } else {
            chain.doFilter(xssRequest, response);
        }
    }

    /**
     * Picks the redirect target in this order: the destination stored for this session (consumed
     * by the lookup), then the wrapper's captured redirect if a wrapper is given, then the
     * configured IdP URL, then "/". For example, with no JSESSIONID cookie, no wrapper and an
     * empty IdP setting, the result is "/".
     */
    private String getRedirectURL(HttpServletRequest httpRequest, LandevexResponseWrapper responseWrapper) throws IOException {
        String myRedirLocation = getStoredCurrentSession(httpRequest);
        if (LOG.isDebugEnabled()) {
            LOG.debug("SAML filter get redirect location {} for requestId {}", myRedirLocation, httpRequest.getRequestURI());
        }
        if (responseWrapper != null) {
            if (StringUtils.isEmpty(myRedirLocation)) {
                myRedirLocation = responseWrapper.getRedirectLocation();
            }
        }
        if (StringUtils.isEmpty(myRedirLocation)) {
            myRedirLocation = DAO.getSamlIdp();
        }
        if (StringUtils.isEmpty(myRedirLocation)) {
            myRedirLocation = "/";
        }
        return myRedirLocation;
    }

    /**
     * Saves a destination under the JSESSIONID cookie value only when the cookie exists and
     * isLocalDestination accepts the value; otherwise nothing is stored and getRedirectURL falls
     * back to its later choices.
     */
    private void doStoredCurrentSession(HttpServletRequest httpServletRequest, String value) {
        Optional<Cookie> cookieOptional = getCookieFromRequest(httpServletRequest, "JSESSIONID");
        if (LOG.isDebugEnabled()) {
            LOG.debug("Cookie JSESSIONID {} ", (cookieOptional.isPresent() ? "found" : "not found"));
        }
        if (cookieOptional.isPresent() && isLocalDestination(value)) {
            String key = cookieOptional.get().getValue();
            sharedCacheService.put(key, value);
            if (LOG.isDebugEnabled()) {
                LOG.info("SAML filter store authDest {}", value);
            }
        }
    }

    // a destination inside this application: a path on this host or a URL under the base URL
    private static boolean isLocalDestination(String location) {
        // Whitespace and control characters are removed and backslashes become slashes before the
        // checks, so two backslashes followed by a host name turn into "//host" and are rejected
        // as protocol-relative, while "/secure/Dashboard.jspa" passes. With base URL B, "B/browse"
        // passes but "B.other" fails, because the next character must be "/"; the comparison
        // ignores case.
        String normalized = location.replaceAll("[\\s\\p{Cntrl}]", "").replace('\\', '/');
        String base = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        return (normalized.startsWith("/") && !normalized.startsWith("//"))
                || normalized.equalsIgnoreCase(base) || StringUtils.startsWithIgnoreCase(normalized, base + "/");
    }

    /**
     * Reads and removes the stored destination in one call, so each destination is used at most
     * once per session; without a cookie the result is the empty string.
     */
    private String getStoredCurrentSession(HttpServletRequest httpServletRequest) {
        Optional<Cookie> cookieOptional = getCookieFromRequest(httpServletRequest, "JSESSIONID");
        if (LOG.isDebugEnabled()) {
            LOG.debug("Cookie JSESSIONID {} ", (cookieOptional.isPresent() ? "found" : "not found"));
        }
        if (cookieOptional.isPresent()) {
            String key = cookieOptional.get().getValue();
            String value = sharedCacheService.getAndRemove(key);
            if (LOG.isDebugEnabled()) {
                LOG.info("SAML filter retrieve authDest {}", value);
            }
            return value;
        }
        return "";
    }


    /**
     * Updates Jira's per-request cache of the user's group names so that the user is seen as a member
     * (or no longer as a member) of the enabled IUM groups matching the disabled groups the user is in.
     *
     * @param userName name of the user
     * @param added    true to add the enabled group to the cached names, false to remove it
     * @return true if the cache was updated, false otherwise
     */
    public static boolean performAction4UserToEnabledGroup(String userName, boolean added) {
        // Both settings are comma-separated lists paired by position: the i-th disabled group
        // belongs with the i-th enabled group.
        String groupEnabled = DAO.getIUMGroups();
        String groupDisabled = DAO.getIUMGroupsDisabled();
        if (groupEnabled == null || groupDisabled == null) {
            return false;
        }
        boolean retVal = false;
        ApplicationUser user = userManagerJira.getUserByName(userName);
        String[] groupsEnabled = groupEnabled.split(",");
        String[] groupsDisabled = groupDisabled.split(",");
        for (int i = 0; i < groupsDisabled.length; i++) {
            // Only the disabled groups the user is actually in lead to a cache change.
            if (groupManager.isUserInGroup(userName, groupsDisabled[i])) {
                // The returned groups are not used; these calls only perform the lookups.
                groupManager.getGroup(groupsEnabled[i]);
                groupManager.getGroup(groupsDisabled[i]);

                Field field = null;
                try {
                    // Reads the group manager's private per-request cache field by reflection,
                    // searching superclasses and forcing access, so this depends on that field
                    // name existing in the running Jira implementation.
                    field = FieldUtils.getField(groupManager.getClass(), "usernameToGroupNamesInLowerCase", true);
                    field.setAccessible(true);

                    RequestCache<String, Set<String>> usernameToGroupNamesInLowerCase = (RequestCache<String, Set<String>>) field.get(groupManager);
                    // The cached set is copied into a mutable HashSet before it is edited; the
                    // names are stored in lower case, so the enabled group name is lowered to
                    // match.
                    Set<String> existingUsernameToGroupNames = new HashSet<String>(usernameToGroupNamesInLowerCase.get(userName));
                    if (added) {
                        existingUsernameToGroupNames.add(groupsEnabled[i].toLowerCase());
                    } else {
                        existingUsernameToGroupNames.remove(groupsEnabled[i].toLowerCase());
                    }
                    Set<String> newGroupNames = new ImmutableSet.Builder<String>().addAll(existingUsernameToGroupNames).build();

                    // Removing the entry and then calling get with a supplier fills it again with
                    // the edited immutable set for the rest of the request.
                    usernameToGroupNamesInLowerCase.remove(user.getUsername());
                    usernameToGroupNamesInLowerCase.get(user.getUsername(), () -> newGroupNames);

                    // The result is true once at least one pair has been updated, but an
                    // IllegalAccessException returns false even if earlier pairs were already
                    // changed.
                    retVal = true;
                } catch (IllegalAccessException e) {
                    LOG.error("Exception " + e.getMessage(), e);
                    return false;
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Verify Move[simulate] {} isIumEnabled={}  isIumDisabled={} ",
                            user.getUsername(),
                            IntelligentUserManagerHelper.isUserInGroups(user, groupsEnabled[i]),
                            IntelligentUserManagerHelper.isUserInGroups(user, groupsDisabled[i]));
                }
            }
        }
        return retVal;
    }

    /**
     * Finds the cookie with the given name in the request, if present.
     */
    public Optional<Cookie> getCookieFromRequest(HttpServletRequest request, String cookieName) {
        // A request without cookies gives an empty array instead of null, so the result is
        // Optional.empty(); if several cookies share the name, findAny may return any of them.
        Cookie[] cookies = Optional.ofNullable(request.getCookies()).orElse(new Cookie[0]);

        return Arrays.stream(cookies)
                .filter(cookie -> cookie.getName().equals(cookieName))
                .findAny();
    }

    /**
     * Builds the template context from configuration: queueSize is the count passed in, redirUrl
     * is the IdP URL and baseurl is the absolute base URL. The page is rendered straight into the
     * response writer as UTF-8 HTML.
     */
    private void renderQueueVM(int noOfUsers, HttpServletRequest request, HttpServletResponse response) throws IOException {
        final Map<String, Object> context = new HashMap<>();
        context.put("duration", DAO.getDuration());
        context.put("queueSize", noOfUsers);
        context.put("redirUrl", DAO.getSamlIdp());
        context.put("urlLogo", DAO.getUrlLogo());
        context.put("queueMessage", DAO.getQueueMessage());
        context.put("tempDisconnect", DAO.getTempDisconnectMessage());
        context.put("baseurl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/queue_IUM.vm", context, response.getWriter());

    }
}
