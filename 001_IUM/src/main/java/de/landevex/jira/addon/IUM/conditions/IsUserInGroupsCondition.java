/*
 * Web-fragment condition that is true only for a logged-in user who belongs to the groups returned
 * by DAO.getIUMGroupsDisabled(); it makes no license check, unlike IsIUMUser.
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

public class IsUserInGroupsCondition extends UrlReadingBooleanSystemPropertyCondition {

    private static final Logger LOG = LoggerFactory.getLogger(IsUserInGroupsCondition.class);
    private final JiraAuthenticationContext authenticationContext;

    @Inject
    public IsUserInGroupsCondition(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    protected String queryKey() {
        return "IUM-UserInGroupsCondition";
    }

    @Override
    protected boolean isConditionTrue() {


        ApplicationUser applicationUser = authenticationContext.getLoggedInUser();
        // Anonymous requests yield false here, so the group helper is never asked about a null
        // user.
        if (applicationUser == null) return false;

        // The group list is fetched from DAO on each evaluation rather than held in a field.
        if (IntelligentUserManagerHelper.isUserInGroups(applicationUser, DAO.getIUMGroupsDisabled())) {
            return true;
        }
        return false;
    }
}
