/*
 * Lets a logged-in administrator fetch IntelligentUserManagerHelper.listUsers() as plain text, and
 * redirects anyone else to the login page. Only doGet overrides a servlet method; doGetOld writes
 * the last view value of the current Jira user as HTML.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A diagnostic servlet which writes the user list as plain text.
 */
@Deprecated
public class TestUserServlet extends HttpServlet {

	private static final long serialVersionUID = 3133173070139987213L;

	/**
	 * Resolved from ComponentAccessor when the instance is built rather than injected, and read
	 * only by doGetOld.
	 */
	private JiraAuthenticationContext jiraAuthenticationContext=ComponentAccessor.getJiraAuthenticationContext();

	@ComponentImport
	private final UserManager userManager;

	@ComponentImport
	private final LoginUriProvider loginUriProvider;

	@ComponentImport
	private final TemplateRenderer renderer;

	@ComponentImport
	private PluginLicenseManager pluginLicenseManager;

	@ComponentImport
	private final PluginController pluginController;

	@Inject
	public TestUserServlet(PluginController pluginController,final UserManager userManager, 
			final LoginUriProvider loginUriProvider,
			final TemplateRenderer renderer,
			final PluginLicenseManager pluginLicenseManager) {
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.renderer = renderer;
		this.pluginLicenseManager = pluginLicenseManager;
		this.pluginController = pluginController;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A missing remote user key and a non-admin key take the same path: a redirect to the
		// login URI, with the current request URL passed so login can return here.
		UserKey userKey = userManager.getRemoteUserKey();
		if (userKey == null || !userManager.isAdmin(userKey)) {
			response.sendRedirect(loginUriProvider.getLoginUri(URI.create(request.getRequestURL().toString())).toASCIIString());
			return;
		}
		// The content type is set before getWriter so the text goes out as UTF-8, and the user
		// list follows a fixed "Results:" prefix.
		response.setContentType("text/plain;charset=utf-8");
		response.getWriter().write("Results:" + IntelligentUserManagerHelper.listUsers());
	}

	/**
	 * Has no admin check of its own. It writes the number getLastViewByUser returns for the user
	 * from jiraAuthenticationContext, as text/html.
	 */
	protected void doGetOld(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html;charset=utf-8");
		
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
		long res = IntelligentUserManagerHelper.getLastViewByUser(user);
		response.getWriter().write("User last login/View="+res);
	}
}
