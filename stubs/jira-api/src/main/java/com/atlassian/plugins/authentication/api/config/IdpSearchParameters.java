// Stand-in for com.atlassian.plugins.authentication.api.config.IdpSearchParameters (host API).
package com.atlassian.plugins.authentication.api.config;

public class IdpSearchParameters {
    private final SsoType ssoTypeRestriction;

    private IdpSearchParameters(SsoType ssoTypeRestriction) {
        this.ssoTypeRestriction = ssoTypeRestriction;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The SSO type the search is restricted to, or null for all. */
    public SsoType getSsoTypeRestriction() {
        return ssoTypeRestriction;
    }

    public static class Builder {
        private SsoType ssoTypeRestriction;

        public Builder setSsoTypeRestriction(SsoType ssoType) {
            this.ssoTypeRestriction = ssoType;
            return this;
        }

        public IdpSearchParameters build() {
            return new IdpSearchParameters(ssoTypeRestriction);
        }
    }
}
