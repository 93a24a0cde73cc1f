/*
 * When the add-on licence check passes, this filter watches POST requests to the standard login
 * page and to two service desk customer login paths, and copies the submitted username and
 * destination into the HTTP session. It also sets IUM_isServiceDesk to record which kind of login
 * page received the post. It never answers a request itself. Every path ends by passing the
 * original, unwrapped request on down the chain, so its only effect is the session attributes it
 * writes or removes.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercepts login posts and stores the submitted login parameters, but not the password, in the session
 */
@Deprecated
public class IntelligentUserManagerLoginFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(IntelligentUserManagerLoginFilter.class);

    //Injected
    @ComponentImport
    private static PluginLicenseManager pluginLicenseManager;
    @ComponentImport
    private static ApplicationProperties applicationProperties;
    @ComponentImport
    private static TemplateRenderer renderer;

    private boolean directMode = false;

    private static UserManager userManager = ComponentAccessor.getOSGiComponentInstanceOfType(UserManager.class);
    private static com.atlassian.jira.user.util.UserManager userManagerJira = ComponentAccessor.getUserManager();
    private static UserUtil userUtil = ComponentAccessor.getUserUtil();

    /**
     * Constructor supplies all dependencies
     * @param pluginLicenseManager
     * @param applicationProperties
     */
    @Inject
    public IntelligentUserManagerLoginFilter(
            PluginLicenseManager pluginLicenseManager,
            ApplicationProperties applicationProperties,
            TemplateRenderer renderer
    ) {
        // The fields are static, so each construction replaces the values shared by every instance
        // of this class.
        this.pluginLicenseManager = pluginLicenseManager;
        this.applicationProperties = applicationProperties;
        this.renderer = renderer;

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Without a valid licence the request passes through untouched, and no session attribute
        // is read or written.
        if (!ConditionEvaluatorImpl.isLicenseValid()) {
            chain.doFilter(request, response);
            return;
        }

        // Parameters and the path are read through the wrapper, but the chain below still receives
        // the original request.
        XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper((HttpServletRequest) request);
        if (xssRequest.getMethod().equalsIgnoreCase("POST")) {
            // The contains() checks below would throw on a null servlet path, so such requests are
            // passed on at once.
            if (xssRequest.getServletPath() == null) {
                chain.doFilter(request, response);
                return;
            }
            String username = xssRequest.getParameter("os_username");
            String password = xssRequest.getParameter("os_password");
            String destination = xssRequest.getParameter("os_destination");
            // The flag is cleared before the path checks. A POST to neither login path therefore
            // leaves no IUM_isServiceDesk value from an earlier post in the session.
            xssRequest.getSession().removeAttribute("IUM_isServiceDesk");

            // A substring match, so any servlet path containing "login.jsp" counts as the standard
            // login page.
            if (xssRequest.getServletPath().contains("login.jsp")) {
                // The username is stored only when the password is also non-empty. For example,
                // username "u1" with an empty password leaves any earlier IUM_os_username
                // unchanged.
                if ((username != null && username.length() > 0) && (password != null && password.length() > 0)) {
                    xssRequest.getSession().setAttribute("IUM_os_username", username);
                }
                if ((destination != null && destination.length() > 0)) {
                    xssRequest.getSession().setAttribute("IUM_os_destination", destination);
                }
                // Marks this login as coming from the standard page rather than the service desk.
                xssRequest.getSession().setAttribute("IUM_isServiceDesk", false);
            } else if (xssRequest.getServletPath().contains("/servicedesk/customer/user/login") || xssRequest.getServletPath().contains("/servicedesk/customer/portal/1/user/login")) {
                if ((username != null && username.length() > 0) && (password != null && password.length() > 0)) {
                    xssRequest.getSession().setAttribute("IUM_os_username", username);
                }
                if ((destination != null && destination.length() > 0)) {
                    xssRequest.getSession().setAttribute("IUM_os_destination", destination);
                }
                xssRequest.getSession().setAttribute("IUM_isServiceDesk", true);
            }
        }
        // Reached on every non-returning path, including non-POST requests and POSTs to unrelated
        // paths.
        chain.doFilter(request, response);
    }

}
