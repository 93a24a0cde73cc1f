// Stand-in for com.atlassian.plugins.authentication.api.config.oidc.OidcConfig (host API).
package com.atlassian.plugins.authentication.api.config.oidc;

import com.atlassian.plugins.authentication.api.config.IdpConfig;

public class OidcConfig extends IdpConfig {
    // Own private field: callers flip it by reflection on this class.
    private boolean includeCustomerLogins;

    public OidcConfig(Long id, String name, String issuer, boolean enabled, boolean includeCustomerLogins) {
        super(id, name, issuer, enabled);
        this.includeCustomerLogins = includeCustomerLogins;
    }

    @Override
    public boolean isIncludeCustomerLogins() {
        return includeCustomerLogins;
    }
}
