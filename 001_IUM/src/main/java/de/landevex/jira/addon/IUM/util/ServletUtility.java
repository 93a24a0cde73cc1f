/*
 * Request-parameter helper that turns a missing parameter into an empty string.
 */
package de.landevex.jira.addon.IUM.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class ServletUtility {
	
	/**
	 * Callers get "" instead of null, so no null check is needed.
	 */
	private String getParameter(HttpServletRequest request, String parameter) {
		return (request.getParameter(parameter) != null) ? request.getParameter(parameter) : "";
	}
}
