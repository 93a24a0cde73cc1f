/*
 * Covers the membership job's free-tier trimming through REST and the side-licence status rule in
 * VerifyMessage.computeLicenseStatus. Free tier is forced by clearing the static
 * LicensedPluginLicenseManager.licensed flag. Each run test saves the pair, queue and
 * reserved-licence settings and puts them back in finally, together with the flag. licence()
 * builds a LicenseData from JSON with Gson, so the status rule can be checked with chosen due
 * dates and user counts.
 */
package de.landevex.jira.addon.IUM.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.LicensedPluginLicenseManager;
import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.side.LicenseData;
import de.landevex.jira.addon.IUM.side.VerifyMessage;
import org.junit.jupiter.api.Test;

/** The MembershipJob (IUMMembershipJob) through REST /mjob/runnow and /jobcheck, and the licence status it branches on. */
class MembershipJobTest {

    private static final String EN = "MembershipJobTest_En";
    private static final String DIS = "MembershipJobTest_Dis";

    @Test
    void runNowOnTheFreeTierKeepsAtMostFiveUsersPerPairAndCapsTheQueue() throws Exception {
        JobFixtures saved = JobFixtures.save();
        // JobFixtures.save keeps only the pair groups and queue size, so the reserved-licence
        // setting is saved here and restored in finally.
        String reserved = DAO.getReservedLicense();
        try {
            String[] users = new String[7];
            for (int i = 0; i < users.length; i++) {
                users[i] = "MembershipJobTest_u" + i;
            }
            JobFixtures.users(users);
            // All seven users go into the disabled group; Arrays.copyOf(users, 6) puts u0 to u5
            // into the enabled group as well.
            JobFixtures.group(DIS, users);
            JobFixtures.group(EN, java.util.Arrays.copyOf(users, 6));
            JobFixtures.pair(EN, DIS, "8");
            // Checked before the flag is cleared, so the free tier seen next comes from the flag
            // alone.
            assertFalse(ConditionEvaluatorImpl.isFreeVersion(), "with the test UPM licence the plugin is not free");
            LicensedPluginLicenseManager.licensed = false;
            assertTrue(ConditionEvaluatorImpl.isFreeVersion());

            String result = JobFixtures.runNow("mjob");

            assertTrue(result.contains("MembershipJob"), result);
            // Seven users in the disabled group, capped at five, leaves 5, so 2 are taken out.
            assertEquals(5, count(DIS), "the 2 users over 5 are taken out of the pair");
            assertTrue(count(EN) <= 5, "at most 5 users in the enabled group");
            // The stored queue size "8" is lowered to the free-tier cap of 5.
            assertEquals("5", DAO.getQueueSize());

            JobMembershipRestController controller = IumHost.bean(JobMembershipRestController.class);
            JobFixtures.runNowTwice(controller::runNowsJob, controller::runNowsCheckJob);
        } finally {
            LicensedPluginLicenseManager.licensed = true;
            DAO.updateReservedLicense(reserved);
            saved.restore();
        }
    }

    @Test
    void sideLicenceStatusIsExceedWhenMembersOutnumberItsUsersAndFreeWhenExpired() throws Exception {
        IumHost.start();
        // 86,400,000 ms is one day, so this due date is 100 days ahead.
        long future = System.currentTimeMillis() + 86_400_000L * 100;
        // A licence for 1 user with more members is EXCEED, for 1000 users OK; a due date one day
        // past gives FREE even at 1000 users, and so does a null licence.
        assertEquals(VerifyMessage.LicenseStatus.LICENSE_STATUS_EXCEED, VerifyMessage.computeLicenseStatus(licence(future, 1)));
        assertEquals(VerifyMessage.LicenseStatus.LICENSE_STATUS_OK, VerifyMessage.computeLicenseStatus(licence(future, 1000)));
        assertEquals(VerifyMessage.LicenseStatus.LICENSE_STATUS_FREE,
                VerifyMessage.computeLicenseStatus(licence(System.currentTimeMillis() - 86_400_000L, 1000)));
        assertEquals(VerifyMessage.LicenseStatus.LICENSE_STATUS_FREE, VerifyMessage.computeLicenseStatus(null));
    }

    /** An unsigned LicenseData as the licence JSON is read (no key: it never verifies). */
    private static LicenseData licence(long dueDate, int users) {
        Gson gson = new Gson();
        return gson.fromJson("{\"dueDate\":" + gson.toJson(new java.util.Date(dueDate)) + ",\"users\":" + users + "}", LicenseData.class);
    }

    private static int count(String group) throws Exception {
        // Counts rows by lower_parent_name, the same lower-cased column JobFixtures.group clears
        // and fills.
        return IumHost.sql("SELECT 1 FROM cwd_membership WHERE lower_parent_name = ?", group.toLowerCase()).size();
    }

    @Test
    void onlyAdministratorsReachTheJobAndRunsStartByPost() throws Exception {
        JobFixtures.adminOnly("mjob");
    }

    @Test
    void runNowOnTheFreeTierRemovesOnlyTheExcessWhenTheEnabledGroupIsMissingAndCapsASingleQueueSize() throws Exception {
        JobFixtures saved = JobFixtures.save();
        String reserved = DAO.getReservedLicense();
        try {
            String[] users = new String[7];
            for (int i = 0; i < users.length; i++) {
                users[i] = "MembershipJobTest_m" + i;
            }
            JobFixtures.users(users);
            JobFixtures.group(DIS, users);
            // The first enabled group and the second pair's groups are never created, and one
            // queue size serves two pairs; the job must still trim the disabled group to 5 and cap
            // the queue to "5".
            JobFixtures.pair("MembershipJobTest_NoEn,MembershipJobTest_SdEn", DIS + ",MembershipJobTest_SdDis", "8");
            LicensedPluginLicenseManager.licensed = false;

            String result = JobFixtures.runNow("mjob");

            assertTrue(result.contains("MembershipJob"), result);
            assertEquals(5, count(DIS), "the 2 users over 5 are taken out");
            assertEquals("5", DAO.getQueueSize());
        } finally {
            LicensedPluginLicenseManager.licensed = true;
            DAO.updateReservedLicense(reserved);
            saved.restore();
        }
    }
}
