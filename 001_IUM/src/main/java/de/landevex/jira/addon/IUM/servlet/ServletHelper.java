package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

import de.landevex.jira.addon.IUM.servlet.filter.XSSHttpServletRequestWrapper;

import java.net.URI;
import java.util.Enumeration;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the admin servlets run on a POST before they act on it. Each check returns false when the
 * request must not be processed; the caller then sends the user to the login page.
 */
public final class ServletHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ServletHelper.class);

    private ServletHelper() {
    }

    /**
     * The XSRF token of the submitted form must be valid.
     */
    public static boolean doCheckXsrfToken(XsrfTokenValidator xsrfTokenValidator, HttpServletRequest request, HttpServletResponse response) {
        boolean valid = xsrfTokenValidator != null && xsrfTokenValidator.validateFormEncodedToken(request);
        if (!valid) {
            LOG.warn("XSRF token check failed for {}", request.getRequestURI());
        }
        return valid;
    }

    /**
     * CSRF protection: an Origin or Referer header that the browser sent must point at this
     * application (same scheme, host and port as the base URL). A request without either header
     * passes.
     */
    public static boolean doCheckOriginAndReferrer(String baseUrl, HttpServletRequest request, HttpServletResponse response) {
        String origin = request.getHeader("Origin");
        String referer = request.getHeader("Referer");
        if (!StringUtils.isEmpty(origin) && !"null".equals(origin) && !isSameOrigin(baseUrl, origin)) {
            LOG.warn("Origin {} does not match base URL {}", origin, baseUrl);
            return false;
        }
        if (!StringUtils.isEmpty(referer) && !isSameOrigin(baseUrl, referer)) {
            LOG.warn("Referer {} does not match base URL {}", referer, baseUrl);
            return false;
        }
        return true;
    }

    /**
     * Looks at the raw request: no parameter name or value may carry script content.
     */
    public static boolean doValidateInput(HttpServletRequest request, HttpServletResponse response) {
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            if (!Objects.equals(name, XSSHttpServletRequestWrapper.stripXSS(name))) {
                LOG.warn("Rejected parameter name with script content");
                return false;
            }
            String[] values = request.getParameterValues(name);
            if (values == null) {
                continue;
            }
            for (String value : values) {
                if (!Objects.equals(value, XSSHttpServletRequestWrapper.stripXSS(value))) {
                    LOG.warn("Rejected value of parameter {} with script content", name);
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isSameOrigin(String baseUrl, String url) {
        try {
            URI base = new URI(baseUrl);
            URI other = new URI(url.trim());
            return base.getScheme() != null && base.getScheme().equalsIgnoreCase(other.getScheme())
                    && base.getHost() != null && base.getHost().equalsIgnoreCase(other.getHost())
                    && port(base) == port(other);
        } catch (Exception e) {
            return false;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
