/*
 * JSON endpoint that tells the UI whether to show a SAML security notice. It returns {"show":
 * true} only for a jira-administrators member when SAML is configured but signatures go unchecked.
 */
package de.landevex.jira.addon.IUM.side;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import de.landevex.jira.addon.IUM.config.DAO;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Path("/saml-security-notice")
@Component
@LicensedOnly
public class SAMLSecurityNoticeResource {

    @GET
    @Path("/status")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getStatus() {
        final Map<String, Object> map = new HashMap<>();
        // The && short-circuits, so the SAML settings are read only for administrators.
        map.put("show", isUserAdmin() && isNoticeNeeded());
        return Response.ok(map).build();
    }

    /**
     * SAML counts as configured only when both IdP and mapping are set; then a missing certificate
     * or disabled validation calls for the notice. For example, IdP and mapping set, a certificate
     * present and validation off gives true.
     */
    private static boolean isNoticeNeeded() {
        if (StringUtils.isEmpty(DAO.getSamlIdp()) || StringUtils.isEmpty(DAO.getSamlMapping())) {
            return false;
        }
        return StringUtils.isEmpty(DAO.getSamlCertificate()) || !DAO.getSamlValidateSignature();
    }

    private static boolean isUserAdmin() {
        final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // Anonymous requests have no user and get false.
        return user != null && ComponentAccessor.getGroupManager().isUserInGroup(user, "jira-administrators");
    }
}
