// Stand-in for Jira's Authorisation (host API): a plug-in's say in login and role checks.
package com.atlassian.jira.security.auth;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public interface Authorisation {

    enum Decision {
        GRANTED, ABSTAIN
    }

    Decision authoriseForLogin(ApplicationUser user, HttpServletRequest request);

    Set<String> getRequiredRoles(HttpServletRequest request);

    Decision authoriseForRole(ApplicationUser user, HttpServletRequest request, String role);
}
