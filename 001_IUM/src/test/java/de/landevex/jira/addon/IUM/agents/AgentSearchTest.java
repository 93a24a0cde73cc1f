/*
 * Tests the service desk agent search through the plugin's REST filter, plus two smaller units.
 * The first test builds its own disabled and enabled groups and users, appends them to the
 * configured pairs, and checks which names the search returns. The other two use no HTTP: one
 * feeds the assignee callback directly, and one drives the filter with proxy request and response
 * objects.
 */
package de.landevex.jira.addon.IUM.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.SeatFixture;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.servlet.filter.IUMRestSDFilter;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.Map;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.Test;

/** The JSM agent search (IUMRestSDFilter, AgentWorkloadImpl) includes parked agents. */
class AgentSearchTest {

    @Test
    void agentSearchAddsParkedAgents() throws Exception {
        IumHost.start();
        // Saved before any change, so the finally block can put back the configured pairs.
        String groups = DAO.getIUMGroups();
        String groupsDisabled = DAO.getIUMGroupsDisabled();
        try {
            // parked is only in the disabled group, while seated is in both and so also holds a
            // seat.
            String parked = SeatFixture.user("sdag_parked", SeatFixture.group("sdag_dis"));
            String seated = SeatFixture.user("sdag_seated", "sdag_dis", SeatFixture.group("sdag_en"));
            // The new pair is appended to the comma-separated lists, so the demo pairs stay
            // configured.
            DAO.updateIUMGroup("IUM_Enabled,sdag_en");
            DAO.updateIUMGroupDisabled("IUM_Disabled,sdag_dis");
            // a role's user whose key no longer resolves; a display name beyond ASCII
            System.setProperty("projectrole.10003.actors", "group:jira-servicedesk-users,user:key-gone");
            IumHost.sql("UPDATE cwd_user SET display_name = 'Zoë Parked' WHERE lower_user_name = ?", parked);

            HttpResponse<String> r = IumHost.rest("GET", "/rest/servicedesk/1/pages/people/agents/SD/search?query=&searchAll=true", "admin", null);

            assertEquals(200, r.statusCode(), r.body());
            assertTrue(r.body().contains("\"name\":\"erin\""), r.body());
            assertTrue(r.body().contains("\"name\":\"" + parked + "\"") && r.body().contains("Zoë Parked"), r.body());
            assertFalse(r.body().contains("\"name\":\"" + seated + "\""), "a parked agent holding a seat is not added again");
            assertFalse(r.body().contains("\"name\":\"alice\""), "no user outside the JSM result and the parking group");
        } finally {
            System.clearProperty("projectrole.10003.actors");
            // The backslash escapes the underscore, which LIKE would otherwise match as any single
            // character; only memberships are removed, and the users and groups stay.
            IumHost.sql("DELETE FROM cwd_membership WHERE lower_child_name LIKE 'sdag\\_%'");
            DAO.updateIUMGroup(groups);
            DAO.updateIUMGroupDisabled(groupsDisabled);
        }
    }

    @Test
    void anIssueWithoutAssigneeIsNotCountedForThePreviousOne() {
        IssueCountByAssigneeDataCallback callback = new IssueCountByAssigneeDataCallback();
        // Only SD-1 gets an assignee field; SD-2 completes without one, so its count must not go
        // to JIRAUSER6.
        callback.fieldData(1L, "SD-1", "issue_assignee", "JIRAUSER6");
        callback.documentComplete(1L, "SD-1");
        callback.documentComplete(2L, "SD-2");
        assertEquals(Map.of("JIRAUSER6", 1L), callback.getCounts());
    }

    @Test
    void downstreamFailureReachesTheContainer() throws Exception {
        // getRequestURI returns the agent search path, and every other call returns "/jira", a
        // value that only suits methods returning String.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(AgentSearchTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getRequestURI") ? "/jira/rest/servicedesk/1/pages/people/agents/SD/search" : "/jira");
        // Every call on the response returns null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(AgentSearchTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> null);
        ServletException failure = new ServletException("downstream failed");
        IUMRestSDFilter filter = IumHost.bean(IUMRestSDFilter.class);
        // assertSame requires the exact exception thrown by the chain to come out of doFilter, not
        // a wrapper.
        assertSame(failure, assertThrows(ServletException.class, () -> filter.doFilter(request, response, (req, res) -> {
            throw failure;
        })));
    }
}
