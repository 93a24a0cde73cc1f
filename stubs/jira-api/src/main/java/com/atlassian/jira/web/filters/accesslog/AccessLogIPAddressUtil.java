// Stand-in for Jira's AccessLogIPAddressUtil (host API): request details for the access log.
package com.atlassian.jira.web.filters.accesslog;

import javax.servlet.http.HttpServletRequest;

public class AccessLogIPAddressUtil {

    private AccessLogIPAddressUtil() {
    }

    /** The request's path without the context path, e.g. "/rest/api/2/user". */
    public static String getShortenedRequestUrl(HttpServletRequest request) {
        String uri = request.getRequestURI();
        if (uri == null) {
            return "";
        }
        String contextPath = request.getContextPath();
        return contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
    }
}
