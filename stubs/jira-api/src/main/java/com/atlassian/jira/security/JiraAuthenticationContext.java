// Stand-in for Jira's JiraAuthenticationContext (host API): the user of the current request.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

public interface JiraAuthenticationContext {

    ApplicationUser getLoggedInUser();

    boolean isLoggedInUser();

    /** Makes the user the logged-in user of the current request (null: no user). */
    void setLoggedInUser(ApplicationUser user);

    void clearLoggedInUser();

    I18nHelper getI18nHelper();

    Locale getLocale();
}
