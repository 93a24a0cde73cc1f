/*
 * Web-fragment condition that is true for any logged-in user, and also true for everyone when the
 * add-on license check fails.
 */
package de.landevex.jira.addon.IUM.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.UrlReadingBooleanSystemPropertyCondition;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsUserLoggedIn extends UrlReadingBooleanSystemPropertyCondition {

    private static final Logger log = LoggerFactory.getLogger(IsUserLoggedIn.class);

    private final JiraAuthenticationContext authenticationContext;

    @Inject
    public IsUserLoggedIn(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;

    }

    @Override
    protected String queryKey() {
        return "IUM-UserLoggedIn";
    }

    @Override
    protected boolean isConditionTrue() {
        // The license check comes first; with an invalid license the user is not looked up and
        // even anonymous requests pass.
        if(!ConditionEvaluatorImpl.isLicenseValid()) return true;

        ApplicationUser user = authenticationContext.getLoggedInUser();
        return user != null;

    }
}
