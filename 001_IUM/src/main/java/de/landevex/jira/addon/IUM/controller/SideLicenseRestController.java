/*
 * Exposes the side license under /sideLicense for reading, storing and removing it. GET mirrors
 * LicenseInfoRestController and reuses its toLicenseStatus mapping. POST and DELETE hand the work
 * to LicenseService and answer with no body.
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
import de.landevex.jira.addon.IUM.service.LicenseService;
import de.landevex.jira.addon.IUM.side.LicenseData;
import de.landevex.jira.addon.IUM.side.VerifyMessage;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Scanned
@Component
@Path("/sideLicense")
public class SideLicenseRestController {

    @ComponentImport
    private final UserManager userManager;

    private final LicenseService licenseService;


    @GET
    @Path("/")
    public Response getSideLicenseDetails(@Context HttpServletRequest request) {
        UserKey userkey = userManager.getRemoteUserKey();
        LicenseData ourSideLicense = ConditionEvaluatorImpl.getSideLicense();
        // toLicenseStatus is package-private in LicenseInfoRestController, and this call works
        // because both controllers share this package.
        LicenseStatus licenseStatus = LicenseInfoRestController.toLicenseStatus(VerifyMessage.getLicenseStatus(ourSideLicense));

        // This is the same gate as in LicenseInfoRestController. A signed-in admin with a parsed
        // license gets users, SSN, customer and the stored key, which is read from DAO rather than
        // from the parsed license.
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
            return Response.ok(LicenseDetails.builder()
                    .licenseStatus(licenseStatus).build())
                    .build();
        }
    }


    @POST
    @Path("/")
    public Response setSideLicense(@Context HttpServletRequest request) {
        // The key arrives as a query or form parameter named sideLicense. getParameter returns
        // null when the parameter is missing, and that null is passed on unchanged.
        String sideLicense = request.getParameter("sideLicense");
        licenseService.updateSideLicense(sideLicense);
        // Answers 200 with an empty body once the service call returns.
        return Response.ok().build();
    }

    @DELETE
    @Path("/")
    public Response deleteSideLicense(@Context HttpServletRequest request) {
        licenseService.removeSideLicense();
        // Answers 204 No Content once the service has removed the license.
        return Response.noContent().build();
    }

    public SideLicenseRestController(UserManager userManager, LicenseService licenseService) {
        this.userManager = userManager;
        this.licenseService = licenseService;
    }
}
