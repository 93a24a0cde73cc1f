/*
 * Web-fragment condition that is true when the add-on license check fails, or when the logged-in
 * user belongs to the groups returned by DAO.getIUMGroupsDisabled(); otherwise false.
 */
package de.landevex.jira.addon.IUM.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.UrlReadingBooleanSystemPropertyCondition;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsIUMUser extends UrlReadingBooleanSystemPropertyCondition {

    private static final Logger log = LoggerFactory.getLogger(IsIUMUser.class);
    private final JiraAuthenticationContext authenticationContext;

    @Inject
    public IsIUMUser(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;

    }

    @Override
    protected String queryKey() {
        return "IUM-IUMUser";
    }

    @Override
    protected boolean isConditionTrue() {
        // An invalid license returns true before any user lookup, so every user passes, anonymous
        // ones included.
        if(!ConditionEvaluatorImpl.isLicenseValid()) return true;
        ApplicationUser user = authenticationContext.getLoggedInUser();
                // Unlike IsUserInGroupsCondition, no null check comes first, so an anonymous user
                // is passed to the helper as is.
                if (IntelligentUserManagerHelper.isUserInGroups(user, DAO.getIUMGroupsDisabled())) {
                    return true;
        }
        return false;
    }
}
