// Stand-in for com.atlassian.plugins.authentication.api.config.SsoType (host API).
package com.atlassian.plugins.authentication.api.config;

public enum SsoType {
    OIDC
}
