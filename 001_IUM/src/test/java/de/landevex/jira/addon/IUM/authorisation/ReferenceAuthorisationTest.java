package de.landevex.jira.addon.IUM.authorisation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.SeatFixture;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Users parked in a disabled group (no application access) may log in, by form or HTTP Basic; others without access may not. */
class ReferenceAuthorisationTest {

    private static int login(String user) throws Exception {
        return new IumHost.Browser().post("/login.jsp", Map.of("os_username", user, "os_password", user)).statusCode();
    }

    @Test
    void parkedUserMayLogInOthersWithoutAccessMayNot() throws Exception {
        try (SeatFixture pair = new SeatFixture("authz", 1, 30)) {
            String parked = SeatFixture.user("authz_parked", pair.disabled);
            String stray = SeatFixture.user("authz_stray", SeatFixture.group("authz_other"));

            assertEquals(302, login(parked), "granted by IUMReferenceAuthorisation");
            assertEquals(403, login(stray), "no application, not parked: the plugin abstains");
            // HTTP Basic goes through the same authorisation
            assertEquals(200, IumHost.rest("GET", "/rest/IUM/latest/users", parked, null).statusCode());
            assertEquals(401, IumHost.rest("GET", "/rest/IUM/latest/users", stray, null).statusCode());
        }
    }
}
