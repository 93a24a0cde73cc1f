// Stand-in for com.atlassian.plugins.authentication.api.config.IdpConfig (host API).
package com.atlassian.plugins.authentication.api.config;

public abstract class IdpConfig {
    private final Long id;
    private final String name;
    private final String issuer;
    private final boolean enabled;

    protected IdpConfig(Long id, String name, String issuer, boolean enabled) {
        this.id = id;
        this.name = name;
        this.issuer = issuer;
        this.enabled = enabled;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIssuer() {
        return issuer;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract boolean isIncludeCustomerLogins();
}
