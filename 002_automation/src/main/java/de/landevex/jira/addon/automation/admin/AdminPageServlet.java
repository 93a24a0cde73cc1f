/*
 * Serves the admin page for the automation app. Anonymous callers are redirected to the Jira login
 * with a return path back to this servlet. Logged-in users without the global ADMINISTER
 * permission get a 403. Administrators get the admin Velocity template, rendered after the page's
 * web-resource context has been required. Rendering failures are logged and answered with a 500.
 */
package de.landevex.jira.addon.automation.admin;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standalone admin page for the IUM Automation app.
 */
public class AdminPageServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(AdminPageServlet.class);
    private static final String TEMPLATE = "templates/admin.vm";
    /**
     * The web-resource context is required before rendering so the template's scripts and styles
     * are included in the assembled page.
     */
    private static final String WEB_RESOURCE_CONTEXT = "ium.admin.page";

    private final JiraAuthenticationContext authContext;
    private final GlobalPermissionManager globalPermissionManager;
    private final TemplateRenderer templateRenderer;
    private final PageBuilderService pageBuilderService;

    /**
     * Each collaborator is a host service imported into the plugin's container and held for the
     * servlet's lifetime.
     */
    @Inject
    public AdminPageServlet(
            @ComponentImport JiraAuthenticationContext authContext,
            @ComponentImport GlobalPermissionManager globalPermissionManager,
            @ComponentImport TemplateRenderer templateRenderer,
            @ComponentImport PageBuilderService pageBuilderService) {
        this.authContext = authContext;
        this.globalPermissionManager = globalPermissionManager;
        this.templateRenderer = templateRenderer;
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ApplicationUser user = authContext.getLoggedInUser();
        if (user == null) {
            // The os_destination is this servlet's own path, so after login Jira sends the user
            // back here; the context path is prepended to both the login page and the destination
            // because both live under it.
            resp.sendRedirect(req.getContextPath()
                    + "/login.jsp?os_destination="
                    + req.getContextPath()
                    + "/plugins/servlet/ium-automation/admin");
            return;
        }
        // This check comes after the login test because hasPermission is given the non-null user
        // found above.
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Jira administrator permission required.");
            return;
        }

        // This must run before the template writes output, so the required resources become part
        // of the page being built.
        pageBuilderService.assembler().resources().requireContext(WEB_RESOURCE_CONTEXT);

        resp.setContentType("text/html;charset=UTF-8");
        try {
            // The template receives an empty model map, so this servlet passes it no values.
            templateRenderer.render(TEMPLATE, Collections.emptyMap(), resp.getWriter());
        } catch (Exception e) {
            // Any exception from rendering, checked or not, is logged and reported as a 500 whose
            // message includes the exception text.
            LOG.error("Failed to render IUM admin page", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Failed to render IUM admin page: " + e.getMessage());
        }
    }
}
