// Stand-in for com.atlassian.seraph.config.SecurityConfigFactory (host API).
package com.atlassian.seraph.config;

/** Static holder of the host's security configuration; the host's default: secure cookies (insecure.cookie false). */
public class SecurityConfigFactory {
    private static volatile SecurityConfig instance = () -> false;

    public static SecurityConfig getInstance() {
        return instance;
    }

    public static void setSecurityConfig(SecurityConfig securityConfig) {
        instance = securityConfig;
    }
}
