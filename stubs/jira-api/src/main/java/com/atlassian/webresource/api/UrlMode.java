// Stand-in for com.atlassian.webresource.api.UrlMode (host API).
package com.atlassian.webresource.api;

public enum UrlMode {
    RELATIVE
}
