/*
 * Logs fixture users in with IumHost.Browser and requests a page to drive the seat gatekeeper
 * filter. A user parked in the disabled group gets a free seat, displaces the enabled member idle
 * longest beyond the limit, or is shown the waiting page when nobody qualifies. SeatFixture builds
 * a named enabled/disabled pair with a seat count and an idle limit, and try-with-resources closes
 * it at the end of each test. Further tests cover the disable and restore routes, login
 * destinations kept per session, REST routes passed without a seat, membership simulated for a
 * single request, and the queue servlet reposting the login form.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import static de.landevex.jira.addon.IUM.IumHost.isMember;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.SeatFixture;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;
import java.net.http.HttpResponse;
import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.host.RequestScope;

/** The seat gatekeeper (IntelligentUserManagerCerberosFilter) and the waiting queue (QueueServlet). */
class CerberosFilterTest {

    /**
     * The host has no such page, so a user let through gets 404, while the waiting page answers
     * 200. The status code tells the two outcomes apart.
     */
    private static final String PAGE = "/secure/Dashboard.jspa";

    @Test
    void parkedUserGetsSeatWhenEnabledGroupHasRoom() throws Exception {
        try (SeatFixture pair = new SeatFixture("cerbgrant", 2, 30)) {
            String a = SeatFixture.user("cerbgrant_a", pair.disabled);
            // One of the two seats is held, so the parked user takes the free one and nobody needs
            // to be displaced.
            SeatFixture.lastLogin(SeatFixture.user("cerbgrant_b", pair.enabled, pair.disabled), 120);

            HttpResponse<String> r = new IumHost.Browser().login(a).get(PAGE);

            assertEquals(404, r.statusCode(), "let through to the (absent) page, not the waiting page");
            assertTrue(isMember(a, pair.enabled));
            assertTrue(isMember(a, pair.disabled), "keeps his parking group");
            assertTrue(isMember("cerbgrant_b", pair.enabled), "room left: nobody displaced");
        }
    }

    @Test
    void displacesLeastRecentlyActiveMemberIdleLongerThanDuration() throws Exception {
        try (SeatFixture pair = new SeatFixture("cerbdisp", 2, 30)) {
            String a = SeatFixture.user("cerbdisp_a", pair.disabled);
            String older = SeatFixture.user("cerbdisp_old", pair.enabled);
            String newer = SeatFixture.user("cerbdisp_new", pair.enabled);
            // Both members are past the idle limit of 30. The one with the larger value is the
            // least recently active, so he is the one displaced.
            SeatFixture.lastLogin(older, 120);
            SeatFixture.lastLogin(newer, 60);

            assertEquals(404, new IumHost.Browser().login(a).get(PAGE).statusCode());

            assertTrue(isMember(a, pair.enabled));
            assertFalse(isMember(older, pair.enabled));
            assertTrue(isMember(older, pair.disabled), "the displaced member is parked");
            assertTrue(isMember(newer, pair.enabled));
        }
    }

    @Test
    void queuesWithQueueSizeWhenNoMemberIsIdleLongEnough() throws Exception {
        try (SeatFixture pair = new SeatFixture("cerbqueue", 2, 30)) {
            String a = SeatFixture.user("cerbqueue_a", pair.disabled);
            // Values 5 and 20 are both under the limit of 30, so neither member can be displaced.
            // With both seats full, the parked user is queued.
            SeatFixture.lastLogin(SeatFixture.user("cerbqueue_b", pair.enabled), 5);
            SeatFixture.lastLogin(SeatFixture.user("cerbqueue_c", pair.enabled), 20);
            IumHost.Browser browser = new IumHost.Browser().login(a);

            HttpResponse<String> r = browser.get(PAGE);
            assertEquals(200, r.statusCode());
            assertTrue(r.body().contains("All 2 shared seats are in use"), r.body());
            assertFalse(isMember(a, pair.enabled));
            assertTrue(isMember("cerbqueue_b", pair.enabled));

            // /secure/disable shows the waiting page with the quota of the user's pair
            r = browser.get("/secure/disable?username=" + a);
            assertTrue(r.body().contains("All 2 shared seats are in use") && r.body().contains("User: " + a), r.body());

            // /secure/restore of a user holding a seat sends him back (origin inside the base URL)
            IumHost.setMember(a, pair.enabled, true);
            r = browser.get("/secure/restore?origin=" + IumHost.url("/browse/SW-1"));
            assertEquals(302, r.statusCode());
            // The origin lies inside the base URL, so the Location header is exactly that URL.
            assertEquals(IumHost.url("/browse/SW-1"), r.headers().firstValue("Location").orElse(""));
        }
    }

    @Test
    void storedDestinationGoesToItsOwnSessionOnly() throws Exception {
        // The configured IdP is saved here and written back in finally.
        String idp = DAO.getSamlIdp();
        try (SeatFixture pair = new SeatFixture("cerbdest", 2, 30)) {
            DAO.updateSamlIdp("https://idp.example.test/sso"); // the SAML filter stores the login destination
            IumHost.Browser first = new IumHost.Browser().login(SeatFixture.user("cerbdest_a", pair.disabled));
            IumHost.Browser second = new IumHost.Browser().login(SeatFixture.user("cerbdest_b", pair.disabled));
            // Only the first session visits the login page with a destination, so only it should
            // have one stored.
            first.get("/login.jsp?os_destination=/browse/SW-3");

            // The second session has no stored destination, so it is let through to the missing
            // page.
            assertEquals(404, second.get(PAGE).statusCode(), "not sent to the other session's destination");
            HttpResponse<String> r = first.get(PAGE);
            assertEquals(302, r.statusCode());
            // The scheme and host are stripped, so the check holds whether Location is absolute or
            // relative.
            assertEquals("/browse/SW-3", r.headers().firstValue("Location").orElse("").replaceFirst("^https?://[^/]+", ""));
        } finally {
            DAO.updateSamlIdp(idp);
        }
    }

    @Test
    void restRouteLetsParkedUserThroughWithoutSeat() throws Exception {
        try (SeatFixture pair = new SeatFixture("cerbrest", 1, 30)) {
            String a = SeatFixture.user("cerbrest_a", pair.disabled);
            // The single seat is held by a member active well within the limit, so the parked user
            // cannot get a seat by displacement.
            SeatFixture.lastLogin(SeatFixture.user("cerbrest_b", pair.enabled), 5);
            IumHost.Browser browser = new IumHost.Browser().login(a);

            // a REST route (the default route rest/api/2/user): through, membership only simulated
            assertEquals(404, browser.get("/rest/api/2/user?username=" + a).statusCode());
            // another REST path: not watched
            assertEquals(404, browser.get("/rest/other/1/thing").statusCode());
            // After both REST calls the parked user still has no stored membership in the enabled
            // group.
            assertFalse(isMember(a, pair.enabled));
        }
    }

    @Test
    void simulatedMembershipLastsOneRequest() throws Exception {
        try (SeatFixture pair = new SeatFixture("CerbSim", 1, 30)) {
            String a = SeatFixture.user("cerbsim_a", pair.disabled);
            ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(a);
            // Clearing the request scope first means no simulated membership left from earlier
            // code can make the first assertion pass. Clearing it in finally ends the simulated
            // request.
            RequestScope.clear();
            try {
                IntelligentUserManagerHelper.simulateUserToEnabledGroup(user);
                assertTrue(ComponentAccessor.getGroupManager().isUserInGroup(user, pair.enabled), "member during the request");
            } finally {
                RequestScope.clear();
            }
            // After the request scope is cleared, the simulated membership is no longer visible.
            assertFalse(ComponentAccessor.getGroupManager().isUserInGroup(user, pair.enabled), "gone with the request");
            // lower_parent_name holds the lower-cased group name, so the mixed-case pair name is
            // lower-cased before querying. An empty result shows the membership was never written.
            assertTrue(IumHost.sql("SELECT 1 FROM cwd_membership WHERE lower_parent_name = ? AND lower_child_name = ?",
                    pair.enabled.toLowerCase(), a).isEmpty(), "never stored");
        }
    }

    @Test
    void queueServletResubmitsTheLogin() throws Exception {
        // Posts a login to the queue servlet without a session. The page it returns must carry a
        // form holding the same user name and destination, so the login can be submitted again.
        HttpResponse<String> r = new IumHost.Browser().post("/plugins/servlet/ium-queue",
                Map.of("os_username", "grace", "os_password", "grace", "os_destination", "/browse/SW-1"));
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("name=\"os_username\" value=\"grace\"") && r.body().contains("value=\"/browse/SW-1\""), r.body());
    }
}
