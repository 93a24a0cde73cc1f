/*
 * Servlet filter that takes over GET requests for the image path. For a logged-in user it produces
 * the whole response through ImageServletUtil.processGet, and the rest of the chain never runs. An
 * anonymous caller gets a 403 error. Any other method or path goes down the chain untouched.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.servlet.ImageServletUtil;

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

@Component
@UnrestrictedAccess
public class IUMImageServletFilter implements Filter {
	private static final Logger log = LoggerFactory.getLogger(IUMImageServletFilter.class);
	
	/**
	 * The match is a substring test, so a URI such as /jira/plugins/servlet/ium-image/a.png also
	 * matches, whatever context path or suffix surrounds it.
	 */
	public static final String URI_IMAGE = "/plugins/servlet/ium-image";
	 
	@ComponentImport
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final ImageServletUtil imageServletUtil;
	
	@Inject
	public IUMImageServletFilter(JiraAuthenticationContext jiraAuthenticationContext,
			ImageServletUtil imageServletUtil) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.imageServletUtil = imageServletUtil;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {	}
	
	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)throws IOException, ServletException {
		final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		// A null URI, a method other than GET (compared case-insensitively), or a URI without the
		// image path skips all the checks below.
		if(httpServletRequest.getRequestURI() == null || !"GET".equalsIgnoreCase(httpServletRequest.getMethod()) || !httpServletRequest.getRequestURI().contains(URI_IMAGE)) {
			chain.doFilter(request, response);
			return;
		}	

		if(log.isDebugEnabled())
			log.debug("IUMImageServletFilter={}", httpServletRequest.getRequestURI());		

		// The logged-in check runs only after the path has matched, so anonymous requests
		// elsewhere are not affected.
		if(!jiraAuthenticationContext.isLoggedInUser()) {
			log.info("Processing imageFile for unauthorized users  ");
			((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN, "Image file not unauthorized");
			return;
		} else {
			if(log.isDebugEnabled())
				log.info("URI_IMAGE {}", httpServletRequest.getRequestURI());
			// The chain is deliberately not called, so processGet alone writes the response for
			// this request.
			imageServletUtil.processGet(httpServletRequest, (HttpServletResponse)response);
			return;
		}
	}

	@Override
	public void destroy() { }
}
