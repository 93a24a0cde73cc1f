/*
 * Plugs into Jira's login authorisation. It grants login to users who belong to the groups
 * returned by DAO.getIUMGroupsDisabled and abstains otherwise, so other authorisers decide. For
 * request URIs containing the temporary XML search-request path, it first passes the user to
 * IntelligentUserManagerHelper.simulateUserToALLEnabledGroup before the group check runs. Role
 * checks declare no required roles and always abstain.
 */
package de.landevex.jira.addon.IUM.authorisation;

import com.atlassian.jira.security.auth.Authorisation;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Sets;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IUMReferenceAuthorisation implements Authorisation {

  private Logger LOG = LoggerFactory.getLogger(IUMReferenceAuthorisation.class);

  @Override
  public Decision authoriseForLogin(@Nonnull ApplicationUser applicationUser, HttpServletRequest httpServletRequest) {
    // Any exception from the helper or DAO is logged at info level and falls through to ABSTAIN,
    // so a failing check neither grants nor denies login.
    try {
      if (LOG.isDebugEnabled()) {
        // The user name falls back to a placeholder when the user is null.
        LOG.debug("IUMReferenceAuthorisation::authoriseForLogin : {} url={}", applicationUser != null ? applicationUser.getName() : "N//A", httpServletRequest.getRequestURI());
      }
      // This is a plain substring test, so any URI that contains this path matches, whatever
      // surrounds it.
      if (httpServletRequest.getRequestURI().contains("/sr/jira.issueviews:searchrequest-xml/temp")) {
        IntelligentUserManagerHelper.simulateUserToALLEnabledGroup(applicationUser);
      }
      if (IntelligentUserManagerHelper.isUserInGroups(applicationUser, DAO.getIUMGroupsDisabled())) {
        return Decision.GRANTED;
      }
    } catch (Exception e) {
      LOG.info("Exception " + e.getMessage(), e);
    }
    return Decision.ABSTAIN;
  }

  @Override
  public Set<String> getRequiredRoles(HttpServletRequest httpServletRequest) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMReferenceAuthorisation::getRequiredRoles : url={}", httpServletRequest.getRequestURI());
    }
    // Returns a new empty set on each call, so this authoriser declares no required roles for any
    // request.
    return Sets.newHashSet();
  }

  @Override
  public Decision authoriseForRole(@Nullable ApplicationUser applicationUser, HttpServletRequest httpServletRequest, String role) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMReferenceAuthorisation::authoriseForRole: {} role ={} url={}", applicationUser != null ? applicationUser.getName() : "N//A", role, httpServletRequest.getRequestURI());
    }
    return Decision.ABSTAIN;

  }

}
