/*
 * Writes a debug-level dump of one HTTP request: its URI and query string, each cookie name and
 * value, every header, parameter and request attribute. If a session already exists, the dump also
 * covers the session id and its attributes. Exceptions thrown while doing so are caught and logged
 * as errors instead of reaching the caller.
 */
package de.landevex.jira.addon.IUM.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPDebugUtil {
	private final static Logger log = LoggerFactory.getLogger(HTTPDebugUtil.class);

	public static void doDebugRequestData(ServletRequest request,ServletResponse response) {
		try {
			// The cast assumes an HTTP request; a plain ServletRequest makes it throw
			// ClassCastException, which the catch below logs.
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			log.debug("QueryString=" + httpRequest.getRequestURI());

			if (httpRequest.getQueryString() != null)
				log.debug("QueryString=" + httpRequest.getQueryString());

			log.debug("Cookie=" + httpRequest.getRequestURI());
			Cookie[] cookies = httpRequest.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					log.debug(cookie.getName() + " " + cookie.getValue());
				}
			}

			log.debug("Request=" + httpRequest.getRequestURI());
			Enumeration<String> headerNames = httpRequest.getHeaderNames();
			if (headerNames != null) {
				while (headerNames.hasMoreElements()) {
					String headerName = headerNames.nextElement();
					log.debug(headerName + "=" + httpRequest.getHeader(headerName));
				}
			}

			// Reading parameter names makes the container parse form parameters. For a form POST
			// this can consume the request body before later code reads it.
			Enumeration params = httpRequest.getParameterNames();
			while (params.hasMoreElements()) {
				String paramName = (String) params.nextElement();
				log.debug(paramName + "=" + httpRequest.getParameter(paramName));
			}

			Enumeration<String> attributeNames = httpRequest.getAttributeNames();
			while (attributeNames.hasMoreElements()){
				String paramName = attributeNames.nextElement();
				log.debug(paramName + "=" + httpRequest.getAttribute(paramName));
			}

			// getSession(false) returns null rather than creating a session when none exists, so
			// the dump does not start one.
			HttpSession session =  ((HttpServletRequest) request).getSession(false);
			if (session != null)
				log.debug("SESSION=" + session.getId());

			if (session != null) {
				List<String> attrNames = Collections.list(session.getAttributeNames());
				for (String attrName : attrNames) {
					Object val = session.getAttribute(attrName);
					log.debug(attrName + "=" + val);
				}
			}
		}  catch (Exception e) {
			log.error("Exception: " + e.getMessage(), e);
		}
	}
}
