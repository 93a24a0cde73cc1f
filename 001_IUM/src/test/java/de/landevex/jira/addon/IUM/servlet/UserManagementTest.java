/*
 * Drives the ium-user servlet and the user tab of ium-config with three fixture users in their own
 * pair of groups. It lists enabled-group members by last activity with paging, moves and copies
 * selected users to the disabled group, lists the oldest users and empties an enabled group.
 * Before each test, setup recreates the users, puts all three in umt_enabled, creates umt_disabled
 * with no members and records nav activity for each. Teardown restores the admin settings and
 * calls group again with no member names for both groups. The remaining tests call
 * NavUserRepository, PocketRepository and GroupManagerProxy directly.
 */
package de.landevex.jira.addon.IUM.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.jira.component.ComponentAccessor;
import de.landevex.jira.addon.IUM.AdminPages;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.IumHost.Browser;
import de.landevex.jira.addon.IUM.job.JobFixtures;
import de.landevex.jira.addon.IUM.listener.GroupManagerProxy;
import de.landevex.jira.addon.IUM.model.UserHistoryDTO;
import de.landevex.jira.addon.IUM.repository.NavUserRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Members by last activity, oldest users, move/copy selected users, empty an enabled group. */
class UserManagementTest {

    private static final String USERS = "/plugins/servlet/ium-user";
    private static final String ENABLED = "umt_enabled";
    private static final String DISABLED = "umt_disabled";

    /**
     * Snapshot taken in setup and written back in teardown, since tests here change the configured
     * group pairs.
     */
    private Map<String, String> settings;

    @BeforeEach
    void ownUsersAndGroups() throws Exception {
        IumHost.start();
        settings = AdminPages.snapshot();
        JobFixtures.users("umt_old", "umt_mid", "umt_new");
        JobFixtures.group(ENABLED, "umt_old", "umt_mid", "umt_new");
        JobFixtures.group(DISABLED);
        // Each user gets a different activity value and session id, so the listing has a strict
        // order: umt_old before umt_mid before umt_new.
        JobFixtures.navUser("umt_old", 300, "umt-s1");
        JobFixtures.navUser("umt_mid", 60, "umt-s2");
        JobFixtures.navUser("umt_new", 1, "umt-s3");
    }

    @AfterEach
    void restore() throws Exception {
        AdminPages.restore(settings);
        JobFixtures.group(ENABLED);
        JobFixtures.group(DISABLED);
    }

    @Test
    void listsMovesCopiesAndEmptiesGroups() throws Exception {
        Browser admin = new Browser().login("admin");
        // One form token is read from the user page and reused for every later post in this
        // session, including the one to ium-config.
        String token = AdminPages.token(admin, USERS);

        // noof sets the page size to 2. With three members the first page shows umt_old and
        // umt_mid, pushes umt_new to page 2, and reports "Page 1 of 2".
        String page = admin.post(USERS, Map.of("atl_token", token, "action", "list", "fromgroup", ENABLED, "noof", "2")).body();
        // Requiring indexOf to be above 0 makes sure umt_old is present, and the comparison puts
        // it ahead of umt_mid.
        assertTrue(page.indexOf(">umt_old<") > 0 && page.indexOf(">umt_old<") < page.indexOf(">umt_mid<"), page);
        assertFalse(page.contains(">umt_new<"), page);
        assertTrue(page.contains("Page 1 of 2"), page);

        // A move takes the selected user out of the source group and puts him into the target
        // group.
        admin.post(USERS, Map.of("atl_token", token, "action", "move", "fromgroup", ENABLED, "togroup", DISABLED, "selUser", "umt_old"));
        assertFalse(IumHost.isMember("umt_old", ENABLED));
        assertTrue(IumHost.isMember("umt_old", DISABLED));
        // A copy adds the target group and keeps the source membership.
        admin.post(USERS, Map.of("atl_token", token, "action", "copy", "fromgroup", ENABLED, "togroup", DISABLED, "selUser", "umt_mid"));
        assertTrue(IumHost.isMember("umt_mid", ENABLED) && IumHost.isMember("umt_mid", DISABLED));

        // Registers umt_enabled and umt_disabled as a pair next to the IUM groups, so the ?oldest
        // page analyses umt_enabled. It must name the group and list the two members left after
        // umt_old was moved out.
        JobFixtures.pair("IUM_Enabled," + ENABLED, "IUM_Disabled," + DISABLED, "5,5");
        String oldest = admin.get(USERS + "?oldest").body();
        assertTrue(oldest.contains("Analyse Group " + ENABLED) && oldest.contains("umt_mid") && oldest.contains("umt_new"), oldest);

        // The remove action empties only the named enabled group.
        HttpResponse<String> emptied = admin.post("/plugins/servlet/ium-config",
                Map.of("atl_token", token, "page", "user", "action", "remove", "groupName", ENABLED));
        assertEquals(200, emptied.statusCode());
        assertFalse(IumHost.isMember("umt_mid", ENABLED) || IumHost.isMember("umt_new", ENABLED));
        // Emptied members are expected in the paired disabled group, and umt_new stands for them.
        assertTrue(IumHost.isMember("umt_new", DISABLED));
        // A member of the other enabled group must be untouched, which shows only the named group
        // was emptied.
        assertTrue(IumHost.isMember("carol", "IUM_Enabled"));
    }

    @Test
    void moveWithoutFormTokenIsRefused() throws Exception {
        // No atl_token is sent, so the move is refused with a redirect and both memberships stay
        // as setup left them.
        HttpResponse<String> r = new Browser().login("admin").post(USERS,
                Map.of("action", "move", "fromgroup", ENABLED, "togroup", DISABLED, "selUser", "umt_old"));
        assertEquals(302, r.statusCode());
        assertTrue(IumHost.isMember("umt_old", ENABLED));
        assertFalse(IumHost.isMember("umt_old", DISABLED));
    }

    @Test
    void activityRecordsFollowTheNewSessionAndTheLatestView() throws Exception {
        NavUserRepository navUsers = IumHost.bean(NavUserRepository.class);
        // Stores a record under a new pair of ids; fetching by the same pair must return exactly
        // one.
        navUsers.update(null, "umt-a9", "umt-s9", 2L, "umt_old");
        assertEquals(1, navUsers.getBySession("umt-a9", "umt-s9").length);
        // An empty group list yields no users even with a limit of 10.
        assertEquals(0, navUsers.getOldestUsers(new String[0], 10).length);

        long now = System.currentTimeMillis();
        // History rows use the user name with the "JIRAUSER-" prefix. Earlier rows for both users
        // are deleted so only the inserted views count.
        IumHost.sql("DELETE FROM userhistoryitem WHERE username IN ('JIRAUSER-umt_old', 'JIRAUSER-umt_mid')");
        // 864_000_000 ms is ten days. umt_old has one view from ten days ago and one from now,
        // while umt_mid has only the ten-day-old view.
        IumHost.sql("INSERT INTO userhistoryitem (entitytype, entityid, username, lastviewed) VALUES ('Issue', '1', 'JIRAUSER-umt_old', ?),"
                + " ('Issue', '2', 'JIRAUSER-umt_old', ?), ('Issue', '1', 'JIRAUSER-umt_mid', ?)", now - 864_000_000L, now, now - 864_000_000L);
        // The cutoff is one day ago (86_400_000 ms). umt_old viewed something after it, and
        // umt_new has no history rows, so umt_mid is the only user returned.
        List<UserHistoryDTO> idle = IumHost.bean(PocketRepository.class).getUserHistoryForGroupLtTime(ENABLED, new Timestamp(now - 86_400_000L), 0, 10);
        assertEquals(List.of("umt_mid"), idle.stream().map(UserHistoryDTO::getUserName).collect(Collectors.toList()));
    }

    @Test
    void groupManagerProxyPassesOnTheDeclaredException() throws Exception {
        IumHost.start();
        // A null group makes the call fail. assertThrows needs the declared
        // OperationNotPermittedException itself to reach the caller, so a wrapped exception would
        // fail.
        assertThrows(OperationNotPermittedException.class, () -> GroupManagerProxy.createProxy()
                .addUserToGroup(ComponentAccessor.getUserManager().getUserByName("umt_old"), null));
    }
}
