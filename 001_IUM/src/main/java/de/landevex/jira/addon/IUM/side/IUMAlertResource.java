/*
 * Exposes REST endpoints that let a Jira administrator read and dismiss the add-on's admin alerts.
 * Each endpoint reduces the repository's alert array to one message per alert type. Both check the
 * logged-in user against the "jira-administrators" group before touching the repository. Both
 * answer 200 with an empty JSON object when the user is anonymous, not an admin, or there are no
 * alerts, so callers must read a missing "messages" key as nothing to show.
 */
package de.landevex.jira.addon.IUM.side;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import de.landevex.jira.addon.IUM.model.IUMAlert;
import de.landevex.jira.addon.IUM.model.IUMAlertDTO;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Path("/ium-alert")
@Component
@LicensedOnly
public class IUMAlertResource {

	private final IUMAlertRepository iumAlertRepository;
	private final HelperTrialProcessing helperTrialProcessing;

	public IUMAlertResource(IUMAlertRepository iumAlertRepository, HelperTrialProcessing helperTrialProcessing) {
		this.iumAlertRepository = iumAlertRepository;
		this.helperTrialProcessing = helperTrialProcessing;
	}

	@GET
    @Path("/alerts")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAdminAlert() {
		// An anonymous request yields null here, and the check below turns that into the empty
		// response.
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		Map<String, Object> map = new HashMap<>();
		if (user != null && isUserAdmin(user)) {
			IUMAlert[] alerts = iumAlertRepository.getAdminActiveAlerts();
			if (alerts != null && alerts.length > 0) {
				// Grouping by type and then taking each group's first entry collapses duplicates.
				// Alerts of types 1, 1 and 2 give two messages: the first type-1 alert in array
				// order, and the type-2 alert. Message order follows the grouping map's key
				// iteration, not the array.
				Map<Integer, List<IUMAlertDTO>> mapAlerts = Arrays.stream(alerts)
						.map(IUMAlertDTO::fromAO)
						.collect(Collectors.groupingBy(IUMAlertDTO::getType));
				List<String> messages = new ArrayList<>();
				for (Integer key : mapAlerts.keySet()) {
					List<IUMAlertDTO> values = mapAlerts.get(key);
					Optional<IUMAlertDTO> alert = values.stream().findFirst();
					if (alert.isPresent()) {
						messages.add(alert.get().getMessage());
					}
				}
				map.put("messages", messages);
				return Response.ok(map).build();
			}
		}
		return Response.ok(map).build();
	}

	@POST
	@Path("/dismiss")
	@Produces(MediaType.APPLICATION_JSON)
    public Response dismissAdminAlert() {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		Map<String, Object> map = new HashMap<>();
		if (user != null && isUserAdmin(user)) {
			// The repository returns an alert array from the dismiss call, and its messages are
			// reduced exactly as in getAdminAlert, so the JSON shape is the same.
			IUMAlert[] alerts = iumAlertRepository.dismissAdminActiveAlert();
			if (alerts != null && alerts.length > 0) {
				Map<Integer, List<IUMAlertDTO>> mapAlerts = Arrays.stream(alerts)
						.map(IUMAlertDTO::fromAO)
						.collect(Collectors.groupingBy(IUMAlertDTO::getType));
				List<String> messages = new ArrayList<>();
				for (Integer key : mapAlerts.keySet()) {
					List<IUMAlertDTO> values = mapAlerts.get(key);
					Optional<IUMAlertDTO> alert = values.stream().findFirst();
					if (alert.isPresent()) {
						messages.add(alert.get().getMessage());
					}
				}
				map.put("messages", messages);
				return Response.ok(map).build();
			}
		}
		return Response.ok(map).build();
	}

    /**
     * Admin status here means membership in the group named "jira-administrators"; no other
     * permission is consulted.
     */
    private boolean isUserAdmin(ApplicationUser user) {
        return ComponentAccessor.getGroupManager()
                .isUserInGroup(user, "jira-administrators");
    }
}
