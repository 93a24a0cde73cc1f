package de.landevex.jira.addon.IUM.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.SeatFixture;
import de.landevex.jira.addon.IUM.config.DAO;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/** J28: the JSM agent search (IUMRestSDFilter, AgentWorkloadImpl) includes parked agents. */
class AgentSearchTest {

    @Test
    void agentSearchAddsParkedAgents() throws Exception {
        IumHost.start();
        String groups = DAO.getIUMGroups();
        String groupsDisabled = DAO.getIUMGroupsDisabled();
        try {
            String parked = SeatFixture.user("sdag_parked", SeatFixture.group("sdag_dis"));
            String seated = SeatFixture.user("sdag_seated", "sdag_dis", SeatFixture.group("sdag_en"));
            DAO.updateIUMGroup("IUM_Enabled,sdag_en");
            DAO.updateIUMGroupDisabled("IUM_Disabled,sdag_dis");

            HttpResponse<String> r = IumHost.rest("GET", "/rest/servicedesk/1/pages/people/agents/SD/search?query=&searchAll=true", "admin", null);

            assertEquals(200, r.statusCode(), r.body());
            assertTrue(r.body().contains("\"name\":\"erin\""), r.body());
            assertTrue(r.body().contains("\"name\":\"" + parked + "\""), r.body());
            assertFalse(r.body().contains("\"name\":\"" + seated + "\""), "a parked agent holding a seat is not added again");
            assertFalse(r.body().contains("\"name\":\"alice\""), "no user outside the JSM result and the parking group");
        } finally {
            IumHost.sql("DELETE FROM cwd_membership WHERE lower_child_name LIKE 'sdag\\_%'");
            DAO.updateIUMGroup(groups);
            DAO.updateIUMGroupDisabled(groupsDisabled);
        }
    }
}
