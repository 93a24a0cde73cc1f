/*
 * Runs the license job over REST and checks how it rewrites the stored queue sizes in two seat
 * situations, plus the admin-only check. Each run test keeps the pair and queue settings with
 * JobFixtures.save and restores them in finally.
 */
package de.landevex.jira.addon.IUM.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.LicensedPluginLicenseManager;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import org.junit.jupiter.api.Test;

/** The LicenseJob (IUMLicenseJob) through REST /ljob/runnow and /jobcheck. */
class LicenseJobTest {

    @Test
    void runNowOnTheFreeTierCapsEachQueueAtFive() throws Exception {
        JobFixtures saved = JobFixtures.save();
        try {
            // The static licensed flag stands for the UPM licence; clearing it makes isFreeVersion
            // true, and finally sets it back so later tests run licensed.
            LicensedPluginLicenseManager.licensed = false;
            assertTrue(ConditionEvaluatorImpl.isFreeVersion(), "no UPM and no side licence is the free tier");
            // Two pairs separated by commas, each with its own queue size; the free tier caps 8
            // and 12 to 5 each, giving "5,5".
            JobFixtures.pair("LicenseJobTest_En,LicenseJobTest_SdEn", "LicenseJobTest_Dis,LicenseJobTest_SdDis", "8,12");

            String result = JobFixtures.runNow("ljob");

            assertTrue(result.contains("LicenseJob"), result);
            assertEquals("5,5", DAO.getQueueSize());
        } finally {
            LicensedPluginLicenseManager.licensed = true;
            saved.restore();
        }
    }

    @Test
    void onlyAdministratorsReachTheJobAndRunsStartByPost() throws Exception {
        JobFixtures.adminOnly("ljob");
    }

    @Test
    void runNowWithTheSeatsTakenLowersTheQueueToZeroAndReportsWhatItTookAway() throws Exception {
        JobFixtures saved = JobFixtures.save();
        try {
            // 5 software seats, 5 users with software access besides the pair and 3 reserved
            JobFixtures.pair("LicenseJobTest_En", "LicenseJobTest_Dis", "4");

            String result = JobFixtures.runNow("ljob");

            // With all software seats taken, the queue of 4 drops to 0, and the result text names
            // the 4 it took away.
            assertTrue(result.contains("reduced by 4"), result);
            assertEquals("0", DAO.getQueueSize());
        } finally {
            saved.restore();
        }
    }
}
