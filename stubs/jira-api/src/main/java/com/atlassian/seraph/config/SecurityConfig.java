// Stand-in for com.atlassian.seraph.config.SecurityConfig (host API).
package com.atlassian.seraph.config;

public interface SecurityConfig {
    boolean isInsecureCookie();
}
