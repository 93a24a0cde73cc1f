// Stand-in for com.atlassian.sal.api.ApplicationProperties (host API).
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl();

    String getBaseUrl(UrlMode urlMode);
}
