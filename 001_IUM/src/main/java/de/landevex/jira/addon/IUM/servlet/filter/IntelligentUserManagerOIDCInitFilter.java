/*
 * Servlet filter that, when the add-on is licensed and an IdP configuration exists, runs the rest
 * of the chain against a LandevexResponseWrapper and then inspects the redirect location the
 * wrapper reports. If that location carries a state query parameter, the decoded value is saved in
 * the HTTP session before the client is redirected; otherwise the captured body is written to the
 * real response. The chain must run first because the state exists only in the downstream
 * redirect. The session write must come before sendRedirect so the value is in place when the IdP
 * callback arrives.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Wraps the OIDC login initiation response and captures the {@code state} query
 * parameter from the IdP redirect URL, storing it in the session so that it can
 * be verified on the callback.
 */
@Component
@UnrestrictedAccess
public class IntelligentUserManagerOIDCInitFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerOIDCInitFilter.class);

    public static final String SESSION_ATTR_PENDING_STATE = "IUM_OIDC_PENDING_STATE";

    @Inject
    public IntelligentUserManagerOIDCInitFilter() {
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Without a valid license or an IdP configuration, the request passes through unwrapped
        // and nothing is stored.
        if (!ConditionEvaluatorImpl.isLicenseValid()) {
            chain.doFilter(request, response);
            return;
        }
        String idpConfig = DAO.getIdpConfig();
        if (StringUtils.isEmpty(idpConfig)) {
            chain.doFilter(request, response);
            return;
        }

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        LandevexResponseWrapper landevexResponseWrapper = new LandevexResponseWrapper(httpResponse);
        chain.doFilter(httpRequest, landevexResponseWrapper);

        String redirectLocation = landevexResponseWrapper.getRedirectLocation();
        String state = extractQueryParam(redirectLocation, "state");
        if (!StringUtils.isEmpty(state)) {
            // getSession(true) creates a session if none exists, so the state is kept even for a
            // first-time visitor.
            HttpSession session = httpRequest.getSession(true);
            session.setAttribute(SESSION_ATTR_PENDING_STATE, state);
            if (LOG.isDebugEnabled()) {
                LOG.debug("OIDC init: stored pending state={} in session {} for redirect to {}",
                        state, session.getId(), redirectLocation);
            }
        }

        if (!StringUtils.isEmpty(redirectLocation)) {
            httpResponse.sendRedirect(redirectLocation);
            return;
        }

        // With no redirect, the captured output is copied to the real response, and
        // Content-Encoding is cleared for gzip because the body is written back as text.
        final String capturedBody = landevexResponseWrapper.getCaptureAsString();
        if (landevexResponseWrapper.isGzipEncoded()) {
            httpResponse.setHeader("Content-Encoding", null);
        }
        httpResponse.getWriter().write(capturedBody);
    }

    private String extractQueryParam(String url, String paramName) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        try {
            URI uri = new URI(url);
            String query = uri.getRawQuery();
            if (query == null) {
                return null;
            }
            for (String pair : query.split("&")) {
                int idx = pair.indexOf('=');
                if (idx > 0 && pair.substring(0, idx).equals(paramName)) {
                    return decode(pair.substring(idx + 1));
                }
            }
        } catch (Exception e) {
            LOG.warn("OIDC init: failed to parse redirect URL for query param {}", paramName, e);
        }
        return null;
    }

    /**
     * Percent-decodes as UTF-8, and a '+' becomes a space.
     */
    private String decode(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, "UTF-8");
    }
}
