/*
 * Servlet filter that, for requests without a session login but with an "NTLM " Authorization
 * header, reads the user name from the NTLM Type 3 message and applies group-based admission.
 * doFilter hands the request to the chain when the plugin is off, the license is invalid, a login
 * is already in the session, any Kerberos setting is empty, or the header is missing or not NTLM.
 * NTLMDecoder extracts the name, anything after '@' is dropped and the Jira user is looked up.
 * processIUMRedirect then either continues the chain or writes queue_IUM.vm.
 */
package de.landevex.jira.addon.IUM.krb;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.CurrentUser;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;
import de.landevex.jira.addon.IUM.listener.IUMListener;
import de.landevex.jira.addon.IUM.utils.HTTPDebugUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerNtlmFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerNtlmFilter.class);
    /**
     * Resolved once when the class is loaded and shared by every instance of this filter.
     */
    private static UserManager userManagerJira = ComponentAccessor.getUserManager();

    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final ApplicationProperties applicationProperties;

    /**
     * Takes the same collaborators as the Kerberos filter; both are used only to render the queue
     * page.
     */
    public IntelligentUserManagerNtlmFilter(
            TemplateRenderer renderer,
            ApplicationProperties applicationProperties) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
    }

    /**
     * No per-filter state is needed, because settings are read from DAO on each request.
     */
    @Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Every early exit calls chain.doFilter first, so the request always continues when this
		// filter does not act.
		if (!IUMListener.PLUGIN_ENABLED) {
			chain.doFilter(request, response);
			return;
		} 
		if (!ConditionEvaluatorImpl.isLicenseValid()) {
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

		if (LOG.isDebugEnabled()) LOG.info("IntelligentUserManagerNtlmFilter doFilter " + httpServletRequest.getRequestURI());
		

        // Retrieve the logged-in user's principal from the session
        Principal principal = getLoggedInPrincipalFromRequest(httpServletRequest);
		if (LOG.isDebugEnabled()) {
			if (principal == null) LOG.debug("Session found; BUT it has no Principal in it");
			else LOG.debug("Session found; '" + principal.getName() + "' is present");
		}

        // If the user is already logged in, skip the filter
        if (principal != null) {
            chain.doFilter(request, response);
            return;
        }

		// If the Kerberos configuration is not present
		boolean skipFilter = StringUtils.isEmpty(DAO.getKbrComputerAccount()) ||
				StringUtils.isEmpty(DAO.getKbrComputerPassword()) ||
				StringUtils.isEmpty(DAO.getKbrRealm()) ||
				StringUtils.isEmpty(DAO.getKbrKDC());

		// The four Kerberos settings are required here as well, so NTLM handling stays off unless
		// Kerberos is fully configured.
		if (skipFilter) {
			chain.doFilter(request, response);
			return;
		}


        // Check for NTLM token in the Authorization header
        String authHeader = httpServletRequest.getHeader("Authorization");

        if (authHeader == null || authHeader.isEmpty()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("No NTLM Authorization header present.");
			}
			chain.doFilter(request, response);
			return;
        }

		if (LOG.isDebugEnabled()) {
			LOG.debug("Authorization header found");
		}

		// Check if an NTLM token is present in the Authorization header
		if (!authHeader.startsWith(NTLMDecoder.NTLM)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("No NTLM Authorization header present.");
			}
			chain.doFilter(request, response);
			return;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("NTLM token detected.");
		}

        if (LOG.isDebugEnabled()) {
            LOG.info("IntelligentUserManagerNtlmFilter doFilter debug request");
            HTTPDebugUtil.doDebugRequestData(request,response);
        }

		String user;
		ApplicationUser applicationUser;
		try {
			// No JAAS login or class-loader switch happens here; the name comes from decoding the
			// header alone.
			NTLMSecurityData securityData = NTLMDecoder.decodeAuthorizationHeader(authHeader);

			String userName = securityData.getUsername();
			if (LOG.isDebugEnabled()) {
				LOG.debug("authenticate NTLM_USER={}", userName);
			}

			// The user field of the message loses anything after the first '@', e.g. "bob@CORP"
			// becomes "bob". An empty user field gives "" and that empty name is looked up.
			user = userName.split("@")[0];

			if (LOG.isDebugEnabled()) {
				LOG.debug("userName={}", user);
			}

			// Retrieve the current user
			applicationUser = userManagerJira.getUserByName(user);
			if (LOG.isDebugEnabled()) {
				LOG.debug("confluenceUser={}", applicationUser);
			}
		} catch (Exception e) {
			// Malformed headers end here, and the request continues without this filter acting.
			// These include bad Base64, a wrong signature or type, and truncated or out-of-range
			// buffers.
			LOG.error("Error while authenticating the Kerberos token " + e.getMessage(), e);
			chain.doFilter(request, response);
			return;
		}

		// Unlike the Kerberos filter, the group checks below use the ApplicationUser, which is
		// null when no Jira user matches the name.
		processIUMRedirect(applicationUser,
				user,
				httpServletRequest,
				httpServletResponse,
				chain);
    }

	/**
	 * Returns the Principal stored under the Seraph authenticator session key, or null.
	 * getSession() creates a session if none exists.
	 */
	public Principal getLoggedInPrincipalFromRequest(HttpServletRequest httpServletRequest) {
		return (Principal) httpServletRequest.getSession().getAttribute("seraph_defaultauthenticator_user");
	}

	/**
	 * Admission order: members of the IUM groups pass, and users outside the disabled groups pass.
	 * Users in the disabled groups are passed to enableUserFromGroup, and the outcome decides
	 * between the chain and the queue page.
	 */
	private void processIUMRedirect(
			ApplicationUser applicationUser,
			String user,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse,
			FilterChain chain) throws IOException, ServletException {

		// If the user is part of the enabled group, continue with the filter chain
		if (IntelligentUserManagerHelper.isUserInGroups(applicationUser, DAO.getIUMGroups())) {
			if (LOG.isDebugEnabled()) {
				LOG.info("KbrResponse confluenceUser belong " + DAO.getIUMGroups());
			}
			chain.doFilter(httpServletRequest, httpServletResponse);
			return;
		}
		// If the user is not part of the disabled group, continue with the filter chain
		if (!IntelligentUserManagerHelper.isUserInGroups(applicationUser, DAO.getIUMGroupsDisabled())) {
			if (LOG.isDebugEnabled()) {
				LOG.info("KbrResponse confluenceUser NOT belong " + DAO.getIUMGroupsDisabled());
			}
			chain.doFilter(httpServletRequest, httpServletResponse);
			return;
		}

		CurrentUser currentUser = IntelligentUserManagerHelper.enableUserFromGroup(
				user,
				httpServletRequest);
		// A null result returns without continuing the chain and without writing any response
		// body.
		if (currentUser == null) {
			return;
		}

		ApplicationUser theUser = currentUser.user;

		// If the user could be enabled, continue with the filter chain
		if (theUser != null) {
			if (LOG.isDebugEnabled()) {
				LOG.info("KbrResponse confluenceUser enabled " + theUser.getName());
			}
			chain.doFilter(httpServletRequest, httpServletResponse);
			return;
		}

		if (LOG.isDebugEnabled()) {
			LOG.info("KbrResponse confluenceUser NOT enabled " + user);
		}
		// If the user is not enabled, render the queue_IUM.vm template
		renderQueueVM(
				currentUser.noOfUsers,
				httpServletRequest,
				httpServletResponse);
	}

	/**
	 * Method to render the queue_IUM.vm template
	 *
	 * @param noOfUsers Number of users in the queue
	 * @param request   HttpServletRequest
	 * @param response  HttpServletResponse
	 * @throws IOException If an I/O error occurs
	 */
	private void renderQueueVM(int noOfUsers, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The context keys and values are the same as those the Kerberos filter passes to
		// queue_IUM.vm.
		Map<String, Object> context = new HashMap<>();
		context.put("duration", DAO.getDuration());
		context.put("queueSize", noOfUsers);
		context.put("redirUrl", DAO.getSamlIdp());
		context.put("urlLogo", DAO.getUrlLogo());
		context.put("queueMessage", DAO.getQueueMessage());
		context.put("tempDisconnect", DAO.getTempDisconnectMessage());
		context.put("baseurl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
		// The content type is set before getWriter so that the writer uses UTF-8.
		response.setContentType("text/html;charset=utf-8");
		renderer.render("templates/queue_IUM.vm", context, response.getWriter());
	}



}
