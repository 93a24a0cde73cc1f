/*
 * Exposes JSON endpoints under /groups through which Jira administrators read and update the two
 * group names the automation app keeps in IumSettings. They can also read the pair stored under
 * the user management plugin's keys as defaults. Each handler first calls requireAdmin, which
 * returns either a ready 401 or 403 response or null to go on. PUT trims both names and checks
 * that each is present and names an existing Jira group. It collects field errors into a 400 body
 * and saves only when both names pass.
 */
package de.landevex.jira.addon.automation.admin.rest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.automation.config.IumSettings;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/groups")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GroupsResource {

    private static final Logger LOG = LoggerFactory.getLogger(GroupsResource.class);

    private final IumSettings settings;
    private final JiraAuthenticationContext authContext;
    private final GlobalPermissionManager globalPermissionManager;
    private final GroupManager groupManager;

    @Inject
    public GroupsResource(IumSettings settings,
                          @ComponentImport JiraAuthenticationContext authContext,
                          @ComponentImport GlobalPermissionManager globalPermissionManager,
                          @ComponentImport GroupManager groupManager) {
        this.settings = settings;
        this.authContext = authContext;
        this.globalPermissionManager = globalPermissionManager;
        this.groupManager = groupManager;
    }

    @GET
    public Response get() {
        Response denied = requireAdmin();
        if (denied != null) return denied;
        // The reply is built from what is stored now, so a never-saved name comes back as null and
        // configured is false.
        return Response.ok(currentDto()).build();
    }

    /**
     * Reads the source/target IUM group names that the IUM user management plugin
     * stores for itself.
     */
    @GET
    @Path("/ium")
    public Response getDefaults() {
        Response denied = requireAdmin();
        if (denied != null) return denied;

        // These helpers return empty strings rather than null when the plugin keys are missing or
        // hold fewer than two comma-separated parts. In that case configured turns false.
        String source = trim(settings.getIUMSourceGroup());
        String target = trim(settings.getIUMTargetGroup());
        boolean configured = StringUtils.isNotBlank(source) && StringUtils.isNotBlank(target);
        return Response.ok(new GroupsDto(source, target, configured)).build();
    }

    @PUT
    public Response put(GroupsDto incoming) {
        Response denied = requireAdmin();
        if (denied != null) return denied;

        // A null body is answered with the same errors-map shape used for field validation, keyed
        // body.missing.
        if (incoming == null) {
            return badRequest("body.missing", "Request body is required.");
        }

        String source = trim(incoming.getSourceGroup());
        String target = trim(incoming.getTargetGroup());

        // LinkedHashMap keeps sourceGroup before targetGroup in the response. Both fields are
        // checked, so a blank source and an unknown target yield two entries in one reply.
        Map<String, String> errors = new LinkedHashMap<>();
        if (StringUtils.isBlank(source)) {
            errors.put("sourceGroup", "IUM User Group is required.");
        } else if (groupManager.getGroup(source) == null) {
            errors.put("sourceGroup", "Group '" + source + "' does not exist.");
        }
        if (StringUtils.isBlank(target)) {
            errors.put("targetGroup", "IUM Access Group is required.");
        } else if (groupManager.getGroup(target) == null) {
            errors.put("targetGroup", "Group '" + target + "' does not exist.");
        }
        if (!errors.isEmpty()) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("errors", errors);
            return Response.status(Status.BAD_REQUEST).entity(body).build();
        }

        try {
            // Validation above guarantees that neither name is blank, so save writes both keys
            // instead of removing either one.
            settings.save(source, target);
        } catch (Exception e) {
            LOG.error("Failed to save IUM group settings", e);
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                    .entity(singletonError("Failed to save: " + e.getMessage())).build();
        }
        // The reply is read back from storage rather than echoing the input, so it shows the
        // trimmed values actually saved.
        return Response.ok(currentDto()).build();
    }

    private GroupsDto currentDto() {
        return new GroupsDto(settings.getSourceGroup(), settings.getTargetGroup(), settings.isConfigured());
    }

    /**
     * Returns null for a logged-in global administrator. Otherwise it returns the finished error
     * response, 401 for anonymous callers and 403 for non-admins, which callers return as is.
     */
    private Response requireAdmin() {
        ApplicationUser user = authContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Status.UNAUTHORIZED).entity(singletonError("Login required.")).build();
        }
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
            return Response.status(Status.FORBIDDEN).entity(singletonError("Jira administrator permission required.")).build();
        }
        return null;
    }

    private static Response badRequest(String key, String message) {
        Map<String, String> errors = new LinkedHashMap<>();
        errors.put(key, message);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errors", errors);
        return Response.status(Status.BAD_REQUEST).entity(body).build();
    }

    /**
     * Builds the error body with a single message field, used for auth and save failures, as
     * opposed to the field-keyed errors map.
     */
    private static Map<String, String> singletonError(String message) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("message", message);
        return out;
    }

    /**
     * Trims without failing on null; null stays null, and the blank checks above then treat it
     * like an empty string.
     */
    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
