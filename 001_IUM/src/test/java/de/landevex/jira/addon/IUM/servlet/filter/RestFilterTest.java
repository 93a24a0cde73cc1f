/*
 * Exercises IUMRestFilter through the host's assignee-search and user-picker REST endpoints, using
 * SeatFixture users and groups and DAO group lists that point at them. Assertions search the raw
 * JSON body with substrings or a regex instead of parsing it. Shared settings a test changes are
 * restored in finally blocks: the DAO group lists, a system property, and the memberships of the
 * seeded users. The last test calls the filter bean directly, with a proxied request and a chain
 * that throws.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.SeatFixture;
import de.landevex.jira.addon.IUM.config.DAO;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.Test;

/** The user-picker / assignee search (IUMRestFilter) includes parked users; the picker's footer counts those listed. */
class RestFilterTest {

    @Test
    void assignableSearchAddsParkedUsersWhoseEnabledPartnerHoldsThePermission() throws Exception {
        IumHost.start();
        // Both group lists are saved here and written back in finally.
        String groups = DAO.getIUMGroups();
        String groupsDisabled = DAO.getIUMGroupsDisabled();
        try {
            // pair 1: IUM_Enabled is a Developer (ASSIGNABLE_USER in SW); pair 2: pick_en holds nothing
            String ok = SeatFixture.user("pick_ok", "IUM_Disabled");
            // This user sits in the new disabled group pick_dis, whose partner pick_en holds no
            // permission, so it must stay out of the results.
            String no = SeatFixture.user("pick_no", SeatFixture.group("pick_dis"));
            String dev = SeatFixture.user("pick_dev", "jira-software-users");
            SeatFixture.group("pick_en");
            // Comma-separated lists, paired by position with the disabled list below: IUM_Enabled
            // with IUM_Disabled, pick_en with pick_dis.
            DAO.updateIUMGroup("IUM_Enabled,pick_en");
            DAO.updateIUMGroupDisabled("IUM_Disabled,pick_dis");

            // The prefix pick_ matches all three seeded users; only the permission rules decide
            // who is listed.
            HttpResponse<String> r = IumHost.rest("GET", "/rest/api/2/user/assignable/search?project=SW&username=pick_", "admin", null);

            assertEquals(200, r.statusCode(), r.body());
            assertTrue(r.body().contains("\"name\":\"" + dev + "\""), r.body());
            assertTrue(r.body().contains("\"name\":\"" + ok + "\""), r.body());
            assertFalse(r.body().contains("\"name\":\"" + no + "\""), r.body());

            r = IumHost.rest("GET", "/rest/api/1.0/users/picker/filter?issueKey=SW-1&query=pick_", "admin", null);
            assertTrue(r.body().contains("\"name\":\"" + ok + "\""), r.body());
            // The backreference \1 requires the shown count to equal the matching count and to be
            // at least 1: "Showing 3 of 3 matching users" passes, while "Showing 2 of 3" fails.
            assertTrue(r.body().matches("(?s).*\"footer\":\"Showing ([1-9]\\d*) of \\1 matching users\".*"), r.body());

            // several projects: users assignable in each of them
            r = IumHost.rest("GET", "/rest/api/2/user/assignable/multiProjectSearch?projectKeys=SW,SD&username=pick_", "admin", null);
            assertEquals(200, r.statusCode(), r.body());
            assertTrue(r.body().contains("\"name\":\"" + dev + "\"") && r.body().contains("\"name\":\"" + ok + "\""), r.body());
            // no project and no issue: the users found
            for (String path : List.of("/rest/api/2/user/assignable/search?username=pick_", "/rest/internal/2/users/assignee?query=pick_",
                    "/rest/api/1.0/users/picker/filter?query=pick_")) {
                // Without a project or issue, only dev is required; the parked user is not checked
                // here.
                r = IumHost.rest("GET", path, "admin", null);
                assertEquals(200, r.statusCode(), path + ": " + r.body());
                assertTrue(r.body().contains("\"name\":\"" + dev + "\""), path + ": " + r.body());
            }
        } finally {
            // The backslash makes the underscore literal in LIKE; otherwise it matches any single
            // character. Only memberships are removed, not the users.
            IumHost.sql("DELETE FROM cwd_membership WHERE lower_child_name LIKE 'pick\\_%'");
            DAO.updateIUMGroup(groups);
            DAO.updateIUMGroupDisabled(groupsDisabled);
        }
    }

    @Test
    void hiddenEmailAddressesAreNotListed() throws Exception {
        IumHost.start();
        String dev = SeatFixture.user("mail_dev", "jira-software-users");
        // The property is JVM-wide, so it is cleared in finally to keep it out of other tests.
        System.setProperty("jira.option.emailvisible", "hide");
        try {
            for (String path : List.of("/rest/api/1.0/users/picker/filter?issueKey=SW-1&query=mail_", "/rest/api/2/user/assignable/search?project=SW&username=mail_")) {
                HttpResponse<String> r = IumHost.rest("GET", path, "admin", null);
                // The user must be listed, but no text "@example.com" may appear anywhere in the
                // body.
                assertTrue(r.body().contains("\"name\":\"" + dev + "\"") && !r.body().contains("@example.com"), r.body());
            }
        } finally {
            System.clearProperty("jira.option.emailvisible");
            IumHost.sql("DELETE FROM cwd_membership WHERE lower_child_name = ?", dev);
        }
    }

    @Test
    void downstreamFailureReachesTheContainer() throws Exception {
        // The proxy returns an issue path for getRequestURI and "/jira" for every other method,
        // which is enough request for the filter without a container; the response passed below is
        // null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(RestFilterTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getRequestURI") ? "/jira/rest/api/2/issue/SW-1" : "/jira");
        IOException failure = new IOException("downstream failed");
        IUMRestFilter filter = IumHost.bean(IUMRestFilter.class);
        // assertSame proves that the chain's IOException leaves the filter as the same object, not
        // wrapped or replaced.
        assertSame(failure, assertThrows(IOException.class, () -> filter.doFilter(request, null, (req, res) -> {
            throw failure;
        })));
    }
}
