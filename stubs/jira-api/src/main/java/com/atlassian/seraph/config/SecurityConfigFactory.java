// Stand-in for com.atlassian.seraph.config.SecurityConfigFactory (host API).
package com.atlassian.seraph.config;

/** Static holder of the host's security configuration; the host sets it. */
public class SecurityConfigFactory {
    private static volatile SecurityConfig instance;

    public static SecurityConfig getInstance() {
        return instance;
    }

    public static void setSecurityConfig(SecurityConfig securityConfig) {
        instance = securityConfig;
    }
}
