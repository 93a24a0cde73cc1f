/*
 * Works out where to send a user by pulling the os_destination parameter from the query string of
 * the request's Referer header. The destination is decoded and appended to the application base
 * URL. It is kept only when the result has the same protocol and authority as the base URL.
 * Otherwise the first method falls back to the base URL and the second to a caller-supplied
 * default.
 */
package de.landevex.jira.addon.IUM.utils;

import com.atlassian.sal.api.ApplicationProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPRequestUtil {
    private static final Logger LOG = LoggerFactory.getLogger(HTTPRequestUtil.class);


    public static String getOSDestination(HttpServletRequest httpRequest, ApplicationProperties applicationProperties) {
        String baseURL = applicationProperties.getBaseUrl();
        if (httpRequest.getHeader("referer") != null) {
            try {
                String referer = httpRequest.getHeader("referer");
                // A malformed Referer, such as one without a scheme, makes this throw, and the
                // catch then leads to the fallback at the end.
                URL url = new URL(referer);
                String query = url.getQuery();
                if (StringUtils.isEmpty(query))
                    return  baseURL;
                String[] params = query.split("&");
                if (LOG.isDebugEnabled()) {
                    LOG.debug("query =" + query);
                }
                String osDestination = null;
                for (String param : params) {
                    // Only the first parameter starting with exactly os_destination= counts; later
                    // ones and other spellings are ignored.
                    if (param.startsWith("os_destination=")) {
                        osDestination = param.substring("os_destination=".length());
                        // Decoding turns, for example, %2Fbrowse%2FX-1 into /browse/X-1 and + into
                        // a space; a broken % sequence throws and goes to the catch.
                        osDestination = URLDecoder.decode(osDestination,StandardCharsets.UTF_8);
                        break;
                    }
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("os_destination =" + osDestination );
                    LOG.debug("sendRedirect =" + baseURL + osDestination);
                }
                if (osDestination == null || !isOnBaseUrl(baseURL, baseURL + osDestination))
                    return baseURL;
                return baseURL + osDestination;
            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
            }
        }
        // With no Referer, or after an exception, the result is the base URL with a trailing
        // slash, unlike the early returns above that give it without one.
        return baseURL + "/";
    }

    /**
     * Same parsing as the method above. Every fallback returns defaultRedirect unchanged: no
     * Referer, no query, no match, a rejected target or an exception.
     */
    public static String getOSDestination(HttpServletRequest httpRequest, ApplicationProperties applicationProperties,String defaultRedirect) {
        String baseURL = applicationProperties.getBaseUrl();
        String redirect=defaultRedirect;

        if (httpRequest.getHeader("referer") != null) {

            if (LOG.isDebugEnabled()) {
                LOG.debug(" baseUrl=" + applicationProperties.getBaseUrl() + " , referer=" + (httpRequest.getHeader("referer") != null ? httpRequest.getHeader("referer") : "N/A")+"defaultRedirect "+defaultRedirect);
            }
            try {
                String referer = httpRequest.getHeader("referer");
                URL url = new URL(referer);
                String query = url.getQuery();
                if (StringUtils.isEmpty(query))
                    return  redirect;
                String[] params = query.split("&");
                if (LOG.isDebugEnabled()) {
                    LOG.debug("query =" + query);
                }
                String osDestination = null;
                for (String param : params) {
                    if (param.startsWith("os_destination=")) {
                        osDestination = param.substring("os_destination=".length());
                        osDestination = URLDecoder.decode(osDestination,StandardCharsets.UTF_8);
                        break;
                    }
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("os_destination =" + osDestination );
                    LOG.debug("sendRedirect =" + baseURL + osDestination);
                }
                if (osDestination == null || !isOnBaseUrl(baseURL, baseURL + osDestination))
                    return redirect;
                return baseURL + osDestination;
            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
            }
        }
        return redirect;
    }

    private static boolean isOnBaseUrl(String baseURL, String target) {
        try {
            URL base = new URL(baseURL);
            URL url = new URL(target);
            return base.getProtocol().equalsIgnoreCase(url.getProtocol())
                    && StringUtils.equalsIgnoreCase(base.getAuthority(), url.getAuthority());
        } catch (MalformedURLException e) {
            return false;
        }
    }

}
