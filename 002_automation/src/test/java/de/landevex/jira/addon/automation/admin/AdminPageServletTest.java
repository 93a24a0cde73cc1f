/*
 * Checks the admin page's access rules over real HTTP against the shared test host. An anonymous
 * request is redirected to the login page with the page as its destination, a non-admin gets 403,
 * and the admin gets the page with its group form and script.
 */
package de.landevex.jira.addon.automation.admin;

import static de.landevex.jira.addon.automation.TestHost.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class AdminPageServletTest {

    private static final String PAGE = "/plugins/servlet/ium-automation/admin";

    @Test
    void anonymousLogsInNonAdminIsDeniedAdminGetsThePage() throws Exception {
        HttpResponse<String> anonymous = http("GET", PAGE, null, null);
        assertEquals(302, anonymous.statusCode());
        // The Location header may be absolute, so only its ending is compared; a missing header
        // becomes an empty string and fails the check.
        assertTrue(anonymous.headers().firstValue("Location").orElse("")
                .endsWith("/jira/login.jsp?os_destination=/jira/plugins/servlet/ium-automation/admin"));

        assertEquals(403, http("GET", PAGE, "alice", null).statusCode());

        HttpResponse<String> admin = http("GET", PAGE, "admin", null);
        assertEquals(200, admin.statusCode());
        assertTrue(admin.body().contains("<form id=\"ium-groups-form\">"));
        assertTrue(admin.body().contains(":ium-admin-page-resources/admin.js\"></script>"));
    }
}
