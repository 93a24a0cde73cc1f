/*
 * Sets up the two user groups IUM_Enabled and IUM_Disabled through a single POST /assistant/start
 * endpoint. Each group is looked up by name through GroupService and created only when that lookup
 * reports it absent. Repeated calls therefore leave existing groups untouched and answer 204 with
 * no body.
 */
package de.landevex.jira.addon.IUM.controller;

import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import de.landevex.jira.addon.IUM.service.GroupService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Scanned
@Component
@Path("/assistant")
public class AssistantRestController {

    private static final Logger log = LoggerFactory.getLogger(AssistantRestController.class);
    private final GroupService groupService;
    private static final String IUM_ENABLED = "IUM_Enabled";
    private static final String IUM_DISABLED = "IUM_Disabled";


    public AssistantRestController(GroupService groupService) {
        this.groupService = groupService;
    }


    @POST
    @Path("/start")
    public Response startAssistant(@Context HttpServletRequest request) throws InvalidGroupException, OperationNotPermittedException {

        // A failure in createGroup propagates as the declared exception, so the second group is
        // not attempted if creating the first one throws.
        if (!groupService.groupExists(IUM_ENABLED))
            groupService.createGroup(IUM_ENABLED);

        if (!groupService.groupExists(IUM_DISABLED))
            groupService.createGroup(IUM_DISABLED);


        return Response.noContent().build();

    }
}
