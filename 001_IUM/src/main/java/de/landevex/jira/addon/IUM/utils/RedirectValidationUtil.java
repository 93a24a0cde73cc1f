package de.landevex.jira.addon.IUM.utils;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Decides whether a redirect target from a request may be followed.
 */
public final class RedirectValidationUtil {

    private RedirectValidationUtil() {
    }

    /**
     * Validates that a redirect URL is safe — either a relative path or an absolute URL
     * whose scheme, host and port match the application's base URL.
     *
     * @param candidate          the untrusted redirect URL from the request
     * @param applicationProperties used to retrieve the base URL for absolute URL validation;
     *                           may be null for pure relative-path-only validation
     * @return true if the redirect URL is safe to use
     */
    public static boolean isSafeRedirect(String candidate, ApplicationProperties applicationProperties) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        // Trimming lets leading whitespace fall into the checks below. Input that is only
        // whitespace is rejected further down.
        final String trimmed = candidate.trim();
        // Reject protocol-relative URLs (//host/...) and Windows path variants
        if (trimmed.startsWith("//") || trimmed.startsWith("/\\") || trimmed.startsWith("\\\\") || trimmed.startsWith("\\/")) {
            return false;
        }
        // Allow relative paths (must start with single /)
        if (trimmed.startsWith("/")) {
            return true;
        }
        // Absolute URLs can only be checked against the base URL
        if (applicationProperties == null) {
            return false;
        }
        try {
            // Relative forms without a leading slash, such as "foo/bar", fail isAbsolute and are
            // rejected.
            final URI candidateUri = new URI(trimmed);
            if (!candidateUri.isAbsolute() || candidateUri.getHost() == null) {
                return false;
            }
            final String baseUrlStr = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
            if (baseUrlStr == null) {
                return false;
            }
            final URI baseUrl = new URI(baseUrlStr);
            return baseUrl.getScheme() != null
                    && baseUrl.getScheme().equalsIgnoreCase(candidateUri.getScheme())
                    && baseUrl.getHost() != null
                    && baseUrl.getHost().equalsIgnoreCase(candidateUri.getHost())
                    && baseUrl.getPort() == candidateUri.getPort();
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
