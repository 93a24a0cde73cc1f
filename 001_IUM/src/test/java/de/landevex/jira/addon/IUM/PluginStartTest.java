/*
 * Checks that starting the host loads the plugin. The enabled flag must be set, each of the four
 * AO_B12B14 tables must exist in the database, and the host scheduler must know at least one job
 * runner.
 */
package de.landevex.jira.addon.IUM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.listener.IUMListener;
import org.junit.jupiter.api.Test;
import standin.host.scheduler.HostSchedulerService;

/** The plugin starts in the host: AO tables, PLUGIN_ENABLED, the job services scheduled. */
class PluginStartTest {

    @Test
    void startsWithTablesAndScheduledJobs() throws Exception {
        IumHost.start();
        assertTrue(IUMListener.PLUGIN_ENABLED);
        for (String table : new String[] {"AO_B12B14_NAV_USER", "AO_B12B14_JOB_RESULT", "AO_B12B14_IUM_ALERT", "AO_B12B14_IUM_USER_ACTIVITY"}) {
            // The information_schema lookup compares exact names, so the case of these table names
            // must match how the database stores them.
            assertEquals(1, IumHost.sql("SELECT 1 FROM information_schema.tables WHERE table_name = ?", table).size(), table);
        }
        HostSchedulerService scheduler = IumHost.start().host.getBean(HostSchedulerService.class);
        assertFalse(scheduler.getJobRunnerKeysForAllScheduledJobs().isEmpty());
    }
}
