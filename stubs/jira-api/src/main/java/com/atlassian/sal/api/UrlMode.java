// Stand-in for com.atlassian.sal.api.UrlMode (host API).
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE
}
