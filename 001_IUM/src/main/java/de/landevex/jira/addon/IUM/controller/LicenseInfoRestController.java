/*
 * Serves GET /licenseInfo, which reports the state of the add-on's side license to the caller. The
 * current user comes from the SAL UserManager and the parsed license from ConditionEvaluatorImpl.
 * The license's verification result is mapped through toLicenseStatus onto the LicenseStatus enum,
 * a mapping that SideLicenseRestController reuses. Admins see the full details and everyone else
 * sees only the status.
 */
package de.landevex.jira.addon.IUM.controller;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.domain.enums.LicenseStatus;
import de.landevex.jira.addon.IUM.domain.model.LicenseDetails;
import de.landevex.jira.addon.IUM.side.LicenseData;
import de.landevex.jira.addon.IUM.side.VerifyMessage;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Scanned
@Component
@Path("/licenseInfo")
public class LicenseInfoRestController {

    @ComponentImport
    private final UserManager userManager;


    @GET
    @Path("/")
    public Response getSideLicenseDetails(@Context HttpServletRequest request) {
        UserKey userkey = userManager.getRemoteUserKey();
        LicenseData ourSideLicense = ConditionEvaluatorImpl.getSideLicense();
        LicenseStatus licenseStatus = toLicenseStatus(VerifyMessage.getLicenseStatus(ourSideLicense));

        // Full details need a signed-in user, admin rights and a parsed license. The null check
        // comes first so isAdmin is never called for an anonymous request. The stored key is read
        // from DAO rather than taken from the parsed license.
        if (userkey != null && userManager.isAdmin(userkey) && ourSideLicense != null) {
            LicenseDetails licenseDetails = LicenseDetails.builder()
                    .licenseStatus(licenseStatus)
                    .users(ourSideLicense.getUsers())
                    .SSN(ourSideLicense.getSSN())
                    .customer(ourSideLicense.getCustomer())
                    .licenseKey(DAO.getSideLicense())
                    .build();
            return Response.ok(licenseDetails).build();
        } else {
            // Non-admins and calls made without a license get only the status, so users is 0 and
            // the text fields are null in the JSON.
            return Response.ok(LicenseDetails.builder()
                    .licenseStatus(licenseStatus).build())
                    .build();
        }
    }

    /** The answer's status for a side license check; no side license at all reads as missing. */
    static LicenseStatus toLicenseStatus(VerifyMessage.License_Result result) {
        // A null result makes this switch throw NullPointerException instead of falling through to
        // default.
        switch (result) {
            case LICENSE_OK:
                return LicenseStatus.LICENSE_OK;
            case LICENSE_EXPIRED:
                return LicenseStatus.LICENSE_EXPIRED;
            case LICENSE_USERS_LIMIT:
                return LicenseStatus.LICENSE_USERS_LIMIT;
            case LICENSE_WRONG_SERVERID:
                return LicenseStatus.LICENSE_WRONG_SERVER_ID;
            case LICENSE_WRONG_APPKEY:
                return LicenseStatus.LICENSE_WRONG_APP_KEY;
            default:
                return LicenseStatus.LICENSE_MISSING;
        }
    }

    public LicenseInfoRestController(UserManager userManager) {
        this.userManager = userManager;
    }
}
