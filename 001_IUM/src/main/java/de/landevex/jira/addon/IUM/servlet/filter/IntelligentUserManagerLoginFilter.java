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
        if (!ConditionEvaluatorImpl.isLicenseValid()) {
            chain.doFilter(request, response);
            return;
        }

        XSSHttpServletRequestWrapper xssRrequest = new XSSHttpServletRequestWrapper((HttpServletRequest) request);
        if (xssRrequest.getMethod().equalsIgnoreCase("POST")) {
            if (xssRrequest.getServletPath() == null) {
                chain.doFilter(request, response);
                return;
            }
            String unames = xssRrequest.getParameter("os_username");
            String pnames = xssRrequest.getParameter("os_password");
            String dnames = xssRrequest.getParameter("os_destination");
            xssRrequest.getSession().removeAttribute("IUM_isServiceDesk");

            if (xssRrequest.getServletPath().contains("login.jsp")) {
                if ((unames != null && unames.length() > 0) && (pnames != null && pnames.length() > 0)) {
                    xssRrequest.getSession().setAttribute("IUM_os_username", unames);
                }
                if ((dnames != null && dnames.length() > 0)) {
                    xssRrequest.getSession().setAttribute("IUM_os_destination", dnames);
                }
                xssRrequest.getSession().setAttribute("IUM_isServiceDesk", false);
            } else if (xssRrequest.getServletPath().contains("/servicedesk/customer/user/login") || xssRrequest.getServletPath().contains("/servicedesk/customer/portal/1/user/login")) {
                if ((unames != null && unames.length() > 0) && (pnames != null && pnames.length() > 0)) {
                    xssRrequest.getSession().setAttribute("IUM_os_username", unames);
                }
                if ((dnames != null && dnames.length() > 0)) {
                    xssRrequest.getSession().setAttribute("IUM_os_destination", dnames);
                }
                xssRrequest.getSession().setAttribute("IUM_isServiceDesk", true);
            }
        }
        chain.doFilter(request, response);
    }

}
