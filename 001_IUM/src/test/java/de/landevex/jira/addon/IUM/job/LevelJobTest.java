/*
 * Drives the watcher job in two ways. JobWatchService schedules and unschedules it, seen through
 * isWorking and the next run date. doProcessingJob is also called directly with an inactivity
 * interval and a group-level threshold. The second test gives the enabled group 3 of 4 seats and
 * shows nothing is removed below a 100 level. It then fills the fourth seat and checks that the
 * two long-idle members leave the enabled group while staying in the disabled one.
 */
package de.landevex.jira.addon.IUM.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The LevelJob (IUMWatcherJob), started through JobWatchService on the scheduler. */
class LevelJobTest {

    private static final String EN = "LevelJobTest_En";
    private static final String DIS = "LevelJobTest_Dis";

    @Test
    void startSchedulesTheWatcherAndStopRemovesIt() throws Exception {
        JobWatchService service = IumHost.bean(JobWatchService.class);
        try {
            assertTrue(service.start());
            assertTrue(service.isWorking());
            assertNotNull(service.getNextRunDate());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the watcher scheduled for
            // later tests.
            service.stop();
        }
        assertFalse(service.isWorking());
    }

    @Test
    void removesInactiveMembersOnlyOnceTheGroupReachesItsLevel() throws Exception {
        JobFixtures saved = JobFixtures.save();
        try {
            JobFixtures.users("LevelJobTest_old1", "LevelJobTest_old2", "LevelJobTest_new1", "LevelJobTest_new2");
            JobFixtures.group(DIS, "LevelJobTest_old1", "LevelJobTest_old2", "LevelJobTest_new1", "LevelJobTest_new2");
            JobFixtures.group(EN, "LevelJobTest_old1", "LevelJobTest_old2", "LevelJobTest_new1");
            // The old users last accessed 300 and 200 minutes ago, the new ones 1 minute ago;
            // against the 60-minute interval set below, only the two old users count as inactive.
            JobFixtures.navUser("LevelJobTest_old1", 300, null);
            JobFixtures.navUser("LevelJobTest_old2", 200, null);
            JobFixtures.navUser("LevelJobTest_new1", 1, null);
            JobFixtures.navUser("LevelJobTest_new2", 1, null);
            // Queue size "4" matches the four users in the disabled group.
            JobFixtures.pair(EN, DIS, "4");
            IUMWatcherJob job = IUMWatcherJob.getInstance();
            // The job comes from a static getInstance, so its helper and repositories are injected
            // by hand before doProcessingJob can use them.
            job.injectService(IumHost.bean(HelperTrialProcessing.class), IumHost.bean(PocketRepository.class), IumHost.bean(JobResultRepository.class));
            Map<String, Serializable> parameters = new HashMap<>();
            // 60 × 60,000 ms = 3,600,000 ms, i.e. one hour of inactivity.
            parameters.put("watcher_inactivity_interval", 60L * 60_000L);
            parameters.put("watcher_group_level", "100");

            List<ProcessResult> below = job.doProcessingJob(parameters);
            assertEquals(0, below.get(0).getUserRemoved(), "3 of 4 seats (75%) is below the level");
            assertTrue(IumHost.isMember("LevelJobTest_old1", EN));

            // Adding new2 makes 4 of 4 seats, 100%, which reaches the level, so this second run
            // removes members.
            IumHost.setMember("LevelJobTest_new2", EN, true);
            List<ProcessResult> reached = job.doProcessingJob(parameters);
            // Only old1 and old2 are past the one-hour interval, so exactly 2 are removed and new1
            // stays.
            assertEquals(2, reached.get(0).getUserRemoved());
            assertFalse(IumHost.isMember("LevelJobTest_old1", EN));
            assertFalse(IumHost.isMember("LevelJobTest_old2", EN));
            assertTrue(IumHost.isMember("LevelJobTest_new1", EN));
            assertTrue(IumHost.isMember("LevelJobTest_old1", DIS), "the user stays parked in the disabled group");
        } finally {
            saved.restore();
        }
    }
}
