/*
 * Servlet filter that lets a request go on down the chain only when the current remote user is an
 * administrator according to the injected SAL UserManager.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AdminFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(AdminFilter.class);
	
	@ComponentImport
	private final UserManager userManager;
	@ComponentImport
	private final LoginUriProvider loginUriProvider;
	
	public AdminFilter(UserManager userManager, LoginUriProvider loginUriProvider) {
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
		// nothing to do
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		
		// The key is null for an anonymous request, so the null check must run before isAdmin is
		// asked.
		UserKey userKey = userManager.getRemoteUserKey();
		// When this check fails, the chain is not called and nothing is written, so later filters
		// and the servlet never run for that request.
		if(userKey != null && userManager.isAdmin(userKey)) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}
	}

	public void destroy() {
	}

}
