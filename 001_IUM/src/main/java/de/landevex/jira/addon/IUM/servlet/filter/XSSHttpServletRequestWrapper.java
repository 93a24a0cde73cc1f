package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.sal.api.ApplicationProperties;

import de.landevex.jira.addon.IUM.utils.RedirectValidationUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * XSS filter for cross site scripting protection: parameters and headers are returned with script
 * content removed. With the application properties, redirect parameters that do not stay on this
 * application (see {@link RedirectValidationUtil}) read as absent.
 */
public class XSSHttpServletRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Parameters that name a target the user is sent to after login or a seat grant.
     */
    private static final List<String> REDIRECT_PARAMETERS = Arrays.asList("os_destination", "redirectTo", "authDest");

    private static final Pattern[] SCRIPT_PATTERNS = new Pattern[]{
            Pattern.compile("<script[^>]*>.*?</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
            Pattern.compile("</?script[^>]*>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("<(iframe|object|embed|svg|math|base|form)\\b[^>]*>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("</(iframe|object|embed|svg|math|form)\\s*>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(java|vb)script\\s*:", Pattern.CASE_INSENSITIVE),
            Pattern.compile("expression\\s*\\(", Pattern.CASE_INSENSITIVE),
            Pattern.compile("eval\\s*\\(", Pattern.CASE_INSENSITIVE),
            // event handler attributes inside a tag, or after a quote that closes an attribute
            Pattern.compile("(?<=<[^>]{0,1000})\\bon[a-z]+\\s*=", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(?<=[\"'])\\s*on[a-z]+\\s*=", Pattern.CASE_INSENSITIVE)
    };

    private final ApplicationProperties applicationProperties;

    public XSSHttpServletRequestWrapper(HttpServletRequest request) {
        this(request, null);
    }

    public XSSHttpServletRequestWrapper(HttpServletRequest request, ApplicationProperties applicationProperties) {
        super(request);
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String getParameter(String name) {
        return cleanParameter(name, super.getParameter(name));
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = super.getParameterValues(name);
        if (values == null) {
            return null;
        }
        String[] cleaned = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            cleaned[i] = cleanParameter(name, values[i]);
        }
        return cleaned;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> cleaned = new LinkedHashMap<>();
        for (String name : super.getParameterMap().keySet()) {
            cleaned.put(name, getParameterValues(name));
        }
        return Collections.unmodifiableMap(cleaned);
    }

    @Override
    public String getHeader(String name) {
        return stripXSS(super.getHeader(name));
    }

    private String cleanParameter(String name, String value) {
        String cleaned = stripXSS(value);
        if (cleaned != null && applicationProperties != null && REDIRECT_PARAMETERS.contains(name)
                && !RedirectValidationUtil.isSafeRedirect(cleaned, applicationProperties)) {
            return null;
        }
        return cleaned;
    }

    /**
     * Removes script tags, script URLs, script expressions and event handler attributes. Null stays
     * null; text without such content is returned unchanged.
     */
    public static String stripXSS(String value) {
        if (value == null) {
            return null;
        }
        String cleaned = value.replace("\0", "");
        String previous;
        // repeated until stable, so that removing one part cannot join the rest into a new one
        do {
            previous = cleaned;
            for (Pattern pattern : SCRIPT_PATTERNS) {
                cleaned = pattern.matcher(cleaned).replaceAll("");
            }
        } while (!cleaned.equals(previous));
        return cleaned;
    }
}
