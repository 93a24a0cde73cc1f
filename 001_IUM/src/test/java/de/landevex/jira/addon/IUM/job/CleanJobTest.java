/*
 * Runs the clean job on demand through JobFixtures and checks its effect. Of two users in a seat
 * group, only the one whose recorded activity is older than the removal inactivity duration leaves
 * the group, and only that user's tracked session disappears from the session tracker. Sessions
 * are planted with dynamic proxies of the servlet request and session. Job fixtures and the
 * duration are saved first and restored in finally.
 */
package de.landevex.jira.addon.IUM.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.servlet.session.SnapshotLandevexUserSession;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.junit.jupiter.api.Test;

/** The CleanJob (IUMClusterJob) through REST /job/runnow, /jobcheck, /jobresults. */
class CleanJobTest {

    private static final String EN = "CleanJobTest_En";

    @Test
    void runNowRemovesOnlyUsersInactiveLongerThanTheIntervalAndInvalidatesTheirSessions() throws Exception {
        JobFixtures saved = JobFixtures.save();
        String duration = DAO.getRemovalInactivityDuration();
        try {
            JobFixtures.users("CleanJobTest_old", "CleanJobTest_new");
            JobFixtures.group(EN, "CleanJobTest_old", "CleanJobTest_new");
            // Pairs the test's enabled group with the configured disabled groups and queue size.
            JobFixtures.pair(EN, DAO.getIUMGroupsDisabled(), DAO.getQueueSize());
            DAO.updateRemovalInactivityDuration("60");
            track("CleanJobTest_old", "CleanJobTest-s-old");
            track("CleanJobTest_new", "CleanJobTest-s-new");
            // Activity 120 for old and 10 for new, against the 60 set above: only old is past the
            // limit, hence userRemoved 1.
            JobFixtures.navUser("CleanJobTest_old", 120, "CleanJobTest-s-old");
            JobFixtures.navUser("CleanJobTest_new", 10, "CleanJobTest-s-new");

            String result = JobFixtures.runNow("job");

            assertTrue(result.contains("\"userRemoved\":1"), result);
            assertFalse(IumHost.isMember("CleanJobTest_old", EN));
            assertTrue(IumHost.isMember("CleanJobTest_new", EN));
            // Ids of all tracked sessions; old's id must be gone and new's kept.
            List<String> sessions = LandevexUserSessionTracker.getInstance().getLandevexSnapshot().stream()
                    .map(s -> ((SnapshotLandevexUserSession) s).getId()).collect(Collectors.toList());
            assertFalse(sessions.contains("CleanJobTest-s-old"), sessions.toString());
            assertTrue(sessions.contains("CleanJobTest-s-new"), sessions.toString());
            String results = IumHost.rest("GET", "/rest/IUM/latest/job/jobresults", "admin", null).body();
            assertTrue(results.contains("CleanJob"), results);

            JobRestController controller = IumHost.bean(JobRestController.class);
            // runNowTwice is handed the controller's run-now method and its check run-now method.
            JobFixtures.runNowTwice(controller::runNowsJob, controller::runNowsCheckJob);
        } finally {
            DAO.updateRemovalInactivityDuration(duration);
            saved.restore();
        }
    }

    /** Puts a session of the user into the plugin's session tracker, as the seat filter does on a grant. */
    private static void track(String user, String sessionId) {
        // Only getId and isNew answer. isNew must return Boolean.FALSE, because a proxy that
        // returns null for a primitive boolean throws NullPointerException.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(CleanJobTest.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (p, m, a) -> m.getName().equals("getId") ? sessionId : m.getName().equals("isNew") ? Boolean.FALSE : null);
        // Answers only the request methods listed; all others return null, which works only for
        // methods with object return types.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(CleanJobTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getSession": return session;
                        case "getRemoteUser": return user;
                        case "getRequestURI": return "/jira/secure/Dashboard.jspa";
                        case "getContextPath": return "/jira";
                        case "getRemoteAddr": return "127.0.0.1";
                        case "getHeader": return null;
                        default: return null;
                    }
                });
        // Records the fake request directly, as the seat filter would on a grant.
        LandevexUserSessionTracker.forceRecordDBInteraction(request);
    }

    @Test
    void onlyAdministratorsReachTheJobAndItsSessionsAndRunsStartByPost() throws Exception {
        // JobFixtures checks the job resources; the session list is checked for alice separately
        // below.
        JobFixtures.adminOnly("job");
        assertEquals(403, IumHost.rest("GET", "/rest/IUM/latest/job/session", "alice", null).statusCode());
    }
}
