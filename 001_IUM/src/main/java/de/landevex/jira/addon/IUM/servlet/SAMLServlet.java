/*
 * Receives a SAML response by POST and pulls the user name out of it with SAMLHelper. It then
 * either sends the user back to the identity provider address from DAO, enables the user through
 * IntelligentUserManagerHelper, or renders a queue page. Group membership is checked first against
 * DAO's IUM groups and then against its disabled IUM groups, and only after both checks is
 * enableUserFromGroup called. When the returned CurrentUser carries a user, the name is stored in
 * the session under IUMUSER before the redirect. When it carries none, the queue template is
 * rendered with settings read from DAO.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.CurrentUser;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;
import de.landevex.jira.addon.IUM.saml.SAMLHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SAMLServlet extends HttpServlet {

	private static final long serialVersionUID = -1585035763724104775L;

	private static final Logger log = LoggerFactory.getLogger(SAMLServlet.class);

	@ComponentImport
	private final UserManager userManager;

	@ComponentImport
	private final LoginUriProvider loginUriProvider;

	@ComponentImport
	private final TemplateRenderer renderer;

	@ComponentImport
	private PluginLicenseManager pluginLicenseManager;

	@ComponentImport
	private ApplicationProperties applicationProperties;

	/**
	 * Being static, this is fetched once when the class is initialised and shared by every
	 * instance, so ComponentAccessor must be ready at that point.
	 */
	private static com.atlassian.jira.user.util.UserManager userManagerJira = ComponentAccessor.getUserManager();

	@ComponentImport
	private final PluginController pluginController;

	@Inject
	public SAMLServlet(PluginController pluginController, UserManager userManager, 
			LoginUriProvider loginUriProvider,
			TemplateRenderer renderer,
			PluginLicenseManager pluginLicenseManager,
			ApplicationProperties applicationProperties) {
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.renderer = renderer;
		this.pluginLicenseManager = pluginLicenseManager;
		this.pluginController = pluginController;
		this.applicationProperties = applicationProperties;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpServletRequest req = request;
		String samlPar = req.getParameter("SAMLResponse");

		// Get the user name from the SAMLResponse
		String user = SAMLHelper.getSAMLUserFromSAMLResponse(samlPar);

		// A response with no extractable user goes back to the configured IdP address without any
		// group check.
		if (user == null) {
			// error, send back to IdP
			response.sendRedirect(DAO.getSamlIdp());
			return;
		}

		ApplicationUser applicationUser = userManagerJira.getUserByName(user);

		// Checked only after the user lookup: an empty IdP setting sends the user to the site root
		// rather than to the IdP.
		if ( "".equals(DAO.getSamlIdp())) {
			response.sendRedirect("/");
			return;
		}

		// Users already in an IUM group return to the IdP, and so do users in no disabled IUM
		// group. Only members of a disabled group who are in no active group reach
		// enableUserFromGroup.
		if (IntelligentUserManagerHelper.isUserInGroups(applicationUser, DAO.getIUMGroups())) {
			response.sendRedirect(DAO.getSamlIdp());
			return;
		}
		if (!IntelligentUserManagerHelper.isUserInGroups(applicationUser, DAO.getIUMGroupsDisabled())) {
			response.sendRedirect(DAO.getSamlIdp());
			return;
		}
		// A non-null user leads to the IdP redirect with the name in the session, and a null user
		// renders the queue page with noOfUsers. A null CurrentUser ends the method with neither.
		CurrentUser currentUser = IntelligentUserManagerHelper.enableUserFromGroup(user, req);
		if (currentUser != null) {
			ApplicationUser theUser = currentUser.user;
			if (theUser != null) {
				// Do not forward with Authentication
				request.getSession().setAttribute("IUMUSER", theUser.getUsername());
				response.sendRedirect(DAO.getSamlIdp());
				return;
			} else {
				renderQueueVM(currentUser.noOfUsers, request, response);
				return;
			}
		}
	}

	/**
	 * Fills the template context with the queue duration, queue length, redirect address, logo,
	 * messages, REST URL and absolute base URL, then writes the rendered page. The content type is
	 * set before getWriter so that the UTF-8 charset applies to the writer.
	 */
	private void renderQueueVM(int noOfUsers, HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("duration", DAO.getDuration());
		context.put("queueSize", noOfUsers);
		context.put("redirUrl", DAO.getSamlIdp());
		context.put("urlLogo", DAO.getUrlLogo());
		context.put("queueMessage", DAO.getQueueMessage());
		context.put("tempDisconnect", DAO.getTempDisconnectMessage());
		context.put("urlRest", DAO.getUrlRest());
		context.put("baseurl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
		response.setContentType("text/html;charset=utf-8");
		renderer.render("templates/queue_IUM.vm", context, response.getWriter());
	}

}
