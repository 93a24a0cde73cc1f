/*
 * Exposes a JSON GET endpoint at /users that answers with a user DTO whose admin flag is set; the
 * constructor stores the injected user management service in a field.
 */
package de.landevex.jira.addon.IUM.controller;

import de.landevex.jira.addon.IUM.impl.UserDto;
import de.landevex.jira.addon.IUM.service.UserManagementService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/users")
public class UserManagementController {

    private final UserManagementService userManagementService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get() {
        // Only the admin flag is set, so every call returns the same body whoever makes the
        // request.
        final UserDto userDto = UserDto.builder().isAdmin(true).build();
        return Response.ok(userDto).build();
    }

    public UserManagementController(UserManagementService userManagementService) {
        this.userManagementService = userManagementService;
    }
}
