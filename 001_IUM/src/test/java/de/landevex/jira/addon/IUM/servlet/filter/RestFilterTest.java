package de.landevex.jira.addon.IUM.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.SeatFixture;
import de.landevex.jira.addon.IUM.config.DAO;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/** J27: the user-picker / assignee search (IUMRestFilter) includes parked users; the picker's footer counts those listed. */
class RestFilterTest {

    @Test
    void assignableSearchAddsParkedUsersWhoseEnabledPartnerHoldsThePermission() throws Exception {
        IumHost.start();
        String groups = DAO.getIUMGroups();
        String groupsDisabled = DAO.getIUMGroupsDisabled();
        try {
            // pair 1: IUM_Enabled is a Developer (ASSIGNABLE_USER in SW); pair 2: pick_en holds nothing
            String ok = SeatFixture.user("pick_ok", "IUM_Disabled");
            String no = SeatFixture.user("pick_no", SeatFixture.group("pick_dis"));
            String dev = SeatFixture.user("pick_dev", "jira-software-users");
            SeatFixture.group("pick_en");
            DAO.updateIUMGroup("IUM_Enabled,pick_en");
            DAO.updateIUMGroupDisabled("IUM_Disabled,pick_dis");

            HttpResponse<String> r = IumHost.rest("GET", "/rest/api/2/user/assignable/search?project=SW&username=pick_", "admin", null);

            assertEquals(200, r.statusCode(), r.body());
            assertTrue(r.body().contains("\"name\":\"" + dev + "\""), r.body());
            assertTrue(r.body().contains("\"name\":\"" + ok + "\""), r.body());
            assertFalse(r.body().contains("\"name\":\"" + no + "\""), r.body());

            r = IumHost.rest("GET", "/rest/api/1.0/users/picker/filter?issueKey=SW-1&query=pick_", "admin", null);
            assertTrue(r.body().contains("\"name\":\"" + ok + "\""), r.body());
            assertTrue(r.body().matches("(?s).*\"footer\":\"Showing ([1-9]\\d*) of \\1 matching users\".*"), r.body());
        } finally {
            IumHost.sql("DELETE FROM cwd_membership WHERE lower_child_name LIKE 'pick\\_%'");
            DAO.updateIUMGroup(groups);
            DAO.updateIUMGroupDisabled(groupsDisabled);
        }
    }
}
