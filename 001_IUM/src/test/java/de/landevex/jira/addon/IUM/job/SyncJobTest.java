/*
 * Checks that the sync job's schedule settings are stored apart from the removal job's, and that a
 * run copies source-group users into the target group only when they are missing and have no
 * access through another role group. It also checks that run-nows do not overlap, and that
 * restarting JobSyncService puts the next run on the hour grid. Every setting touched is read from
 * DAO into an array first and written back in finally.
 */
package de.landevex.jira.addon.IUM.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.config.DAO;
import java.time.Duration;
import java.util.Calendar;
import org.junit.jupiter.api.Test;

/** The SyncJob (IUMSyncJob) through REST /sjob/config, /sjob/runnow and /jobcheck. */
class SyncJobTest {

    private static final String SRC = "SyncJobTest_Src";
    private static final String DIS = "SyncJobTest_Dis";

    @Test
    void runNowCopiesOnlyMissingMembersWithoutOtherAccess() throws Exception {
        // Starts the host; the sync and removal-job settings are kept in the array below.
        JobFixtures.save();
        String[] sync = {DAO.getSyncSoftwareSrcGroups(), DAO.getSyncSoftwareTargetGroups(), DAO.getSyncSDeskSrcGroups(), DAO.getSyncSDeskTargetGroups(),
                DAO.getSyncRepeatInterval(), DAO.getSyncStartingFrom(), DAO.getRepeatInterval(), DAO.getStartingFrom()};
        try {
            // The removal-job settings get the distinct values 3 and 4 so the checks after the
            // config call can show it left them unchanged.
            DAO.updateRepeatInterval("3");
            DAO.updateStartingFrom("4");
            // The values travel as query parameters on the POST, and the response echoes them as
            // JSON strings.
            String config = IumHost.rest("POST", "/rest/IUM/latest/sjob/config?repeat_interval=7&starting_from=2", "admin", null).body();
            assertTrue(config.contains("\"repeat_interval\":\"7\"") && config.contains("\"starting_from\":\"2\""), config);
            assertEquals("7", DAO.getSyncRepeatInterval());
            assertEquals("2", DAO.getSyncStartingFrom());
            assertEquals("3", DAO.getRepeatInterval(), "the removal job's settings stay");
            assertEquals("4", DAO.getStartingFrom());

            // Of the four source members, _in is already in the target and _sw has software access
            // through jira-software-users; only _a and _b lack both.
            JobFixtures.users("SyncJobTest_a", "SyncJobTest_b", "SyncJobTest_in", "SyncJobTest_sw");
            JobFixtures.group(SRC, "SyncJobTest_a", "SyncJobTest_b", "SyncJobTest_in", "SyncJobTest_sw");
            JobFixtures.group(DIS, "SyncJobTest_in");
            IumHost.setMember("SyncJobTest_sw", "jira-software-users", true);
            DAO.updateSyncSoftwareSrcGroups(SRC);
            DAO.updateSyncSoftwareTargetGroups(DIS);
            // The Service Desk source and target lists are emptied so the run syncs only the
            // software pair.
            DAO.updateSyncSDeskSrcGroups("");
            DAO.updateSyncSDeskTargetGroups("");

            String result = JobFixtures.runNow("sjob");

            // _a and _b are copied, _in is skipped as already present and _sw for its other
            // access: userCopied is 2, and the target ends with 3 members.
            assertTrue(result.contains("\"userCopied\":2"), result);
            assertTrue(IumHost.isMember("SyncJobTest_a", DIS));
            assertTrue(IumHost.isMember("SyncJobTest_b", DIS));
            assertTrue(IumHost.isMember("SyncJobTest_in", DIS));
            assertFalse(IumHost.isMember("SyncJobTest_sw", DIS), "a user with access through another role group is not copied");
            assertEquals(3, IumHost.sql("SELECT 1 FROM cwd_membership WHERE lower_parent_name = ?", DIS.toLowerCase()).size());

            JobSyncRestController controller = IumHost.bean(JobSyncRestController.class);
            JobFixtures.runNowTwice(controller::runNowsJob, controller::runNowsCheckJob);
        } finally {
            // The role-group membership is removed first, then each sync and removal-job setting
            // goes back from the array in the order it was read.
            IumHost.setMember("SyncJobTest_sw", "jira-software-users", false);
            DAO.updateSyncSoftwareSrcGroups(sync[0]);
            DAO.updateSyncSoftwareTargetGroups(sync[1]);
            DAO.updateSyncSDeskSrcGroups(sync[2]);
            DAO.updateSyncSDeskTargetGroups(sync[3]);
            DAO.updateSyncRepeatInterval(sync[4]);
            DAO.updateSyncStartingFrom(sync[5]);
            DAO.updateRepeatInterval(sync[6]);
            DAO.updateStartingFrom(sync[7]);
        }
    }

    @Test
    void onlyAdministratorsReachTheJobAndRunsStartByPost() throws Exception {
        JobFixtures.adminOnly("sjob");
    }

    @Test
    void restartContinuesTheHourGridOnTheRightDayAndTakesIntervalsUnderAnHour() throws Exception {
        JobSyncService service = IumHost.bean(JobSyncService.class);
        MonitorJobRunner runner = IumHost.bean(MonitorJobRunner.class);
        String[] sync = {DAO.getSyncRepeatInterval(), DAO.getSyncStartingFrom(), DAO.getSyncCronExpression()};
        try {
            // A 24-hour interval from hour 0 with an empty cron expression means restart must
            // place the next run at tomorrow's midnight.
            DAO.updateSyncRepeatInterval("24");
            DAO.updateSyncStartingFrom("0");
            DAO.updateSyncCronExpression("");
            assertTrue(service.restart());
            // Builds tomorrow at 00:00:00.000 in the local time zone as the reference point.
            Calendar midnight = Calendar.getInstance();
            midnight.add(Calendar.DATE, 1);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            // The scheduled time must lie 3,000 to 5,000 ms after that midnight; a run on another
            // day or hour falls outside this window.
            long jitter = service.getNextRunDate().getTime() - midnight.getTimeInMillis();
            assertTrue(jitter >= 3000 && jitter <= 5000, "next run " + service.getNextRunDate() + ", not tomorrow at 0:00");

            // 30 × 60,000 ms = 1,800,000 ms is half an hour; with restart set, doSchedule must
            // return within 10 seconds for an interval under an hour.
            JobData halfHourly = new JobData(30 * 60_000L, 0, null);
            halfHourly.getParameters().put("restart", Boolean.TRUE);
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> runner.doSchedule(halfHourly, IUMSyncJob.getInstance()));
        } finally {
            // Stopping the service in finally keeps the sync job from staying scheduled past this
            // test.
            service.stop();
            DAO.updateSyncRepeatInterval(sync[0]);
            DAO.updateSyncStartingFrom(sync[1]);
            DAO.updateSyncCronExpression(sync[2]);
        }
    }
}
