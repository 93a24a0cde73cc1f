/*
 * Sets up a pair whose enabled and disabled groups each hold one user who also belongs to the
 * jira-software-users role group and one who does not. It then runs the daily job over REST and
 * checks that only the users with that other access leave the pair. The controller is then driven
 * twice in a row through runNowTwice, and a second test checks the REST endpoints are for
 * administrators only. JobFixtures.save and restore bracket the run so the stored pair and queue
 * settings return to their earlier values.
 */
package de.landevex.jira.addon.IUM.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import org.junit.jupiter.api.Test;

/** The DailyJob (IUMDailyJob) through REST /djob/runnow and /jobcheck. */
class DailyJobTest {

    private static final String EN = "DailyJobTest_En";
    private static final String DIS = "DailyJobTest_Dis";

    @Test
    void runNowRemovesFromThePairOnlyUsersWithAccessThroughAnotherRoleGroup() throws Exception {
        JobFixtures saved = JobFixtures.save();
        try {
            JobFixtures.users("DailyJobTest_disOther", "DailyJobTest_disOnly", "DailyJobTest_enOther", "DailyJobTest_enOnly");
            JobFixtures.group(EN, "DailyJobTest_enOther", "DailyJobTest_enOnly");
            JobFixtures.group(DIS, "DailyJobTest_disOther", "DailyJobTest_disOnly");
            IumHost.setMember("DailyJobTest_disOther", "jira-software-users", true);
            IumHost.setMember("DailyJobTest_enOther", "jira-software-users", true);
            // The third argument is the stored queue size, kept as a string.
            JobFixtures.pair(EN, DIS, "5");

            String result = JobFixtures.runNow("djob");

            assertTrue(result.contains("DailyJob"), result);
            // Each pair group loses its member who also sits in jira-software-users and keeps its
            // member who has no other access.
            assertFalse(IumHost.isMember("DailyJobTest_disOther", DIS));
            assertTrue(IumHost.isMember("DailyJobTest_disOnly", DIS));
            assertFalse(IumHost.isMember("DailyJobTest_enOther", EN));
            assertTrue(IumHost.isMember("DailyJobTest_enOnly", EN));
            assertTrue(IumHost.isMember("DailyJobTest_enOther", "jira-software-users"), "the role group itself is kept");

            // The controller methods are passed as plain suppliers, so both run-nows reach the
            // bean directly and not through the REST layer.
            JobDailyRestController controller = IumHost.bean(JobDailyRestController.class);
            JobFixtures.runNowTwice(controller::runNowsJob, controller::runNowsCheckJob);
        } finally {
            // These role-group memberships are undone by hand, because restore only resets the
            // pair and queue settings.
            IumHost.setMember("DailyJobTest_disOther", "jira-software-users", false);
            IumHost.setMember("DailyJobTest_enOther", "jira-software-users", false);
            saved.restore();
        }
    }

    @Test
    void onlyAdministratorsReachTheJobAndRunsStartByPost() throws Exception {
        JobFixtures.adminOnly("djob");
    }
}
