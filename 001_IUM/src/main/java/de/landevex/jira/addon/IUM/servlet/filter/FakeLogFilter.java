/*
 * Servlet filter that logs, at debug level, who is calling and which path each request targets,
 * then passes the request on unchanged. The current user comes from the injected Jira
 * authentication context; the request-derived fields come from the HTTP request itself. Anything
 * thrown while casting, logging or running the rest of the chain is logged at error level and then
 * rethrown.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnlicensedSiteAccess;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;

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
import org.springframework.stereotype.Component;

/**
 * Log Servlet Filter
 */

@Component
@UnlicensedSiteAccess
public class FakeLogFilter implements Filter {
	private static final Logger LOG = LoggerFactory.getLogger(FakeLogFilter.class);
	/**
	 * Supplies the logged-in user for the debug line; it is read on every call rather than cached.
	 */
	@ComponentImport
	private final JiraAuthenticationContext jiraAuthenticationContext;

	@Inject
	public FakeLogFilter(JiraAuthenticationContext jiraAuthenticationContext) {
		LOG.info("FakeLogFilter constructor.");
		this.jiraAuthenticationContext = jiraAuthenticationContext;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		LOG.info("FakeLogFilter initialized.");
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		// Any exception from the casts, the logging or the rest of the chain is logged here and
		// rethrown, so the container still answers with an error.
		try {
			// Casting a non-HTTP request or response throws ClassCastException, which the catch
			// below logs and rethrows.
			final HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
			final HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
			// This is null for anonymous requests, which the message prints as "N/A".
			final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
			// The guard skips building the string, with its repeated getter calls, when debug
			// logging is off.
			if (LOG.isDebugEnabled())
				LOG.debug("FakeLogFilter doFilter "
						+ (user != null ? user.getName() : "N/A") 
						+ ", requestURI =" + (httpServletRequest.getRequestURI() != null ? httpServletRequest.getRequestURI() : "N/A") 
						+ ", servletPath=" + (httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath()
								: "N/A") 
						+ ", pathInfo=" + (httpServletRequest.getPathInfo() != null ? httpServletRequest.getPathInfo() : "N/A") 
						+ ", user="	+ (httpServletRequest.getRemoteUser() != null ? httpServletRequest.getRemoteUser() : "N/A")
				);
			// Passes on the same request and response objects, only cast, so later filters see no
			// change.
			filterChain.doFilter(httpServletRequest, httpServletResponse);
		} catch (Exception e) {
			LOG.error("Exception: " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Holds no resources, so there is nothing to release.
	 */
	@Override
	public void destroy() {

	}
}
