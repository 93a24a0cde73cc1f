/*
 * For licensed installs, this filter checks each non-POST request of the logged-in user against
 * the configured group lists. Users in the IUM groups, or in neither list, pass untouched. A user
 * in the disabled groups whose name equals the session attribute IUMUSER is logged out and
 * redirected to the dashboard. Any other user in the disabled groups is passed to
 * IntelligentUserManagerHelper.enableUserFromGroup. Its result leads to a redirect to the base URL
 * when a user comes back, a queue page when none does, or plain pass-through when the result is
 * null.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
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
 * Intercepts requests of the logged-in user and tries to enable the user (if user license can be granted)
 */
@Deprecated
public class IntelligentUserManagerServletFilter2 implements Filter {
    private static final Logger log = LoggerFactory.getLogger(IntelligentUserManagerServletFilter2.class);

    //Injected
    @ComponentImport
    private static PluginLicenseManager pluginLicenseManager;
    @ComponentImport
    private static ApplicationProperties applicationProperties;
    @ComponentImport
    private static TemplateRenderer renderer;

    /**
     * Fetched once when the filter is constructed and reused for every request, both to read the
     * user and to log them out.
     */
    private final JiraAuthenticationContext jiraAuthContext = ComponentAccessor.getJiraAuthenticationContext();

    /**
     * The jira.baseurl value is read once at construction, so later changes to the base URL are
     * not seen by the redirect below.
     */
    private final String jiraServerAddress= ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

    /**
     * Constructor supplies all dependencies
     * @param pluginLicenseManager
     * @param applicationProperties
     */
    @Inject
    public IntelligentUserManagerServletFilter2(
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


        ApplicationUser user = this.jiraAuthContext.getLoggedInUser();

        HttpServletRequest httpRequest=(HttpServletRequest)request;
        HttpServletResponse httpResponse=(HttpServletResponse) response;

        // POSTs pass untouched, leaving login form submissions to the other filters in this
        // package.
        if (httpRequest.getMethod().equalsIgnoreCase("POST")) {
            chain.doFilter(request, response);
            return;
        }
        if (IntelligentUserManagerHelper.isUserInGroups(user, DAO.getIUMGroups())){
            chain.doFilter(request, response);
            return;
        }
        if (IntelligentUserManagerHelper.isUserInGroups(user, DAO.getIUMGroupsDisabled())) {
            // IUMUSER is absent until some filter stores it; equals() then returns false, so
            // enabling is attempted instead of logging out.
            if (user.getName().equals(httpRequest.getSession().getAttribute("IUMUSER"))) {
                IntelligentUserManagerHelper.logOutUser(user, httpRequest, this.jiraAuthContext);
                // Redirects relative to the context path, so it works when the application is
                // deployed under a sub-path.
                httpResponse.sendRedirect(httpRequest.getContextPath() + "/secure/Dashboard.jspa");
                return;
            } else {
                CurrentUser currentUser = IntelligentUserManagerHelper.enableUserFromGroup(user.getName(), httpRequest);
                if (currentUser != null) {
                    ApplicationUser theUser = currentUser.user;
                    if (theUser != null) {
                        // Records the enabled user in the session. A later request from the same
                        // user that is still in the disabled groups then takes the logout branch
                        // above.
                        httpRequest.getSession().setAttribute("IUMUSER", theUser.getUsername());
                        httpResponse.sendRedirect(jiraServerAddress);
                    } else {
                        renderQueueVM(currentUser.noOfUsers, httpRequest, (HttpServletResponse) response);
                    }
                    return;
                } else {
                    // The helper returned nothing, so the request continues as if the user had not
                    // been intercepted.
                    chain.doFilter(request, response);
                    return;
                }
            }
        }
        chain.doFilter(request, response);



    }

    /**
     * Unlike the queue page in IntelligentUserManagerServletFilter, no login parameters are added,
     * and isServiceDesk is always set to "yes".
     */
    private void renderQueueVM(int noOfUsers,HttpServletRequest request, HttpServletResponse response) throws IOException {

        Map<String, Object> context = new HashMap<String, Object>();
        context.put("duration", DAO.getDuration());
        context.put("queueSize", noOfUsers);
        context.put("isServiceDesk", "yes");
        context.put("urlLogo", DAO.getUrlLogo());
        context.put("queueMessage", DAO.getQueueMessage());

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/queue_IUM.vm", context, response.getWriter());

    }

}
