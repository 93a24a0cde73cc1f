/*
 * For licensed installs, this filter intercepts POSTs that carry os_username and decides whether
 * to let the login continue or to answer it directly. A user already in the configured IUM groups,
 * or not in the disabled groups, passes straight through. A user in the disabled groups whose
 * credentials authenticate is handed to IntelligentUserManagerHelper.enableUserFromGroup, and the
 * CurrentUser it returns picks the response. A returned user means the name is stored in the
 * session as IUMUSER and a login page is rendered. No user means a queue page showing noOfUsers. A
 * null result or a failed authentication falls through to the chain.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.CurrentUser;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercepts user login and tries to enable user (if user license can be granted)
 */
@Deprecated
public class IntelligentUserManagerServletFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(IntelligentUserManagerServletFilter.class);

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
    public IntelligentUserManagerServletFilter(
            PluginLicenseManager pluginLicenseManager,
            ApplicationProperties applicationProperties,
            TemplateRenderer renderer
    ) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.applicationProperties = applicationProperties;
        // These are static fields, so the last constructed instance sets the renderer that both
        // render methods use.
        this.renderer = renderer;

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // True only when the "mode" init parameter is exactly "direct"; a missing parameter gives
        // false.
        directMode = "direct".equals(filterConfig.getInitParameter("mode"));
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

        XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper((HttpServletRequest) request);
        if (xssRequest.getMethod().equalsIgnoreCase("POST")) {
            // Only the first submitted value is used later. A POST without os_username, such as a
            // non-login form, is passed on unchanged.
            String[] unames = xssRequest.getParameterValues("os_username");
            if(unames == null || unames.length==0){
                chain.doFilter(xssRequest, response);
                return;
            }
            ApplicationUser user = userManagerJira.getUserByName(unames[0]);
            // Members of the IUM groups need no enabling, so their login continues normally.
            if(IntelligentUserManagerHelper.isUserInGroups(user, DAO.getIUMGroups())) {
                chain.doFilter(xssRequest, response);
                return;
            }
            // Only users in the disabled groups are considered for enabling; everyone else
            // continues normally.
            if(!IntelligentUserManagerHelper.isUserInGroups(user, DAO.getIUMGroupsDisabled())){
                chain.doFilter(xssRequest, response);
                return;
            }

            // Enabling is attempted only after the first username and password values
            // authenticate. A missing password or wrong credentials skips the block and reaches
            // the final chain call.
            if (unames != null && unames.length > 0 && xssRequest.getParameterValues("os_password") != null
                    && userManager.authenticate(xssRequest.getParameterValues("os_username")[0],
                    xssRequest.getParameterValues("os_password")[0])) {
                // Receives the request as well as the name, so the helper has access to the
                // session and request data.
                CurrentUser currentUser = IntelligentUserManagerHelper.enableUserFromGroup(unames[0], xssRequest);
                if(currentUser!=null){
                    ApplicationUser theUser = currentUser.user;
                    if (theUser != null) {
                        // The IUMUSER session value is the name that
                        // IntelligentUserManagerServletFilter2 compares against the logged-in user
                        // on later requests.
                        xssRequest.getSession().setAttribute("IUMUSER",theUser.getUsername());
                        if (directMode) {
                            renderLoginVM(xssRequest, (HttpServletResponse) response);
                        } else {
                            renderLoginVM(xssRequest, (HttpServletResponse) response);
                        }
                    } else {
                        // No user came back, so the queue page is shown with the reported number
                        // of users instead of a login page.
                        renderQueueVM(currentUser.noOfUsers,xssRequest, (HttpServletResponse) response);
                    }
                    // Returning without calling the chain makes the rendered page the whole
                    // response, so the original login POST goes no further.
                    return;
                }
            }
        }
        // Non-POST requests and POSTs that failed authentication continue with the original
        // request rather than the wrapper.
        chain.doFilter(request, response);
    }

    /**
     * Copies the three os_ login parameters into the template context under user, pass and dest,
     * then writes login_IUM.vm as UTF-8 HTML directly to the response writer.
     */
    private void renderLoginVM(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String user = request.getParameter("os_username");
        String pass = request.getParameter("os_password");
        String dest = request.getParameter("os_destination");
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("user", user);
        context.put("pass", pass);
        context.put("dest", dest);
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/login_IUM.vm", context, response.getWriter());
    }

    /**
     * Builds the same three login values as renderLoginVM, adds the queue size passed in plus
     * duration, logo URL and message from DAO, and writes queue_IUM.vm to the response.
     */
    private void renderQueueVM(int noOfUsers,HttpServletRequest request, HttpServletResponse response) throws IOException {

        String user = request.getParameter("os_username");
        String pass = request.getParameter("os_password");
        String dest = request.getParameter("os_destination");
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("user", user);
        context.put("pass", pass);
        context.put("dest", dest);
        context.put("duration", DAO.getDuration());
        context.put("queueSize", noOfUsers);
        context.put("urlLogo", DAO.getUrlLogo());
        context.put("queueMessage", DAO.getQueueMessage());
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/queue_IUM.vm", context, response.getWriter());

    }

}
