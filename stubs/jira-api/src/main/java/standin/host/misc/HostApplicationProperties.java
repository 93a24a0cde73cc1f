// Stand-in for the host's application properties (SAL ApplicationProperties, Jira ApplicationProperties) and SAL LoginUriProvider: base URL and properties from the settings.
package standin.host.misc;

import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.host.HostComponent;

/**
 * The base URL is the setting {@code jira.baseurl} (default http://localhost:2990/jira); a Jira
 * application property is the setting of its name (null when unset). The login page is
 * {@code <base URL>/login.jsp}.
 */
@HostComponent
public class HostApplicationProperties implements com.atlassian.sal.api.ApplicationProperties,
        com.atlassian.jira.config.properties.ApplicationProperties, LoginUriProvider {

    static final String DEFAULT_BASE_URL = "http://localhost:2990/jira";

    public HostApplicationProperties() {
    }

    @Override
    public String getBaseUrl() {
        String baseUrl = HostProperties.get("jira.baseurl", DEFAULT_BASE_URL);
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /** Every base URL of the stand-in host is absolute. */
    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return getBaseUrl();
    }

    @Override
    public String getString(String key) {
        return "jira.baseurl".equals(key) ? getBaseUrl() : HostProperties.get(key, null);
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(getBaseUrl() + "/login.jsp" + (returnUri == null ? ""
                : "?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8)));
    }
}
