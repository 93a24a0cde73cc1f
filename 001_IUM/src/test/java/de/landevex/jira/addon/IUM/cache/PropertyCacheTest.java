/*
 * Drives the removal job through the settings cache: writing workingJob "on" and then "off" is
 * expected to start and then stop the job service, and the job state from before the test is put
 * back afterwards. A second test writes a 300-character setting through DAO and then overwrites it
 * with a short one.
 */
package de.landevex.jira.addon.IUM.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.job.JobService;
import org.junit.jupiter.api.Test;

/** A replicated "workingJob" change in the settings cache starts or stops the removal job on this node. */
class PropertyCacheTest {

    @Test
    void workingJobChangeStartsAndStopsTheRemovalJob() throws Exception {
        PropertyCachedManager cache = IumHost.bean(PropertyCachedManager.class);
        JobService jobs = IumHost.bean(JobService.class);
        boolean wasWorking = jobs.isWorking();
        try {
            // Deleting first makes the next write a fresh add, whatever an earlier run left
            // behind.
            cache.deleteKey("workingJob");
            cache.setKeyValue("workingJob", "off"); // the first value is an add; the adapter reacts to updates
            cache.setKeyValue("workingJob", "on");
            assertTrue(jobs.isWorking());
            cache.setKeyValue("workingJob", "off");
            assertFalse(jobs.isWorking());
        } finally {
            cache.deleteKey("workingJob");
            // start or stop is called only when the state really differs, so a job that was
            // already running is not restarted.
            if (wasWorking != jobs.isWorking()) {
                if (wasWorking) {
                    jobs.start();
                } else {
                    jobs.stop();
                }
            }
        }
    }

    @Test
    void aSettingLongerThan255CharactersIsReadAndUpdatedAgain() throws Exception {
        IumHost.start();
        // 300 characters, above the 255 the test name refers to; the overwrite that follows checks
        // that the long row can also be replaced.
        String longValue = "x".repeat(300);
        DAO.setValue("PropertyCacheTest_field", longValue);
        assertEquals(longValue, DAO.getValue("PropertyCacheTest_field"));
        DAO.setValue("PropertyCacheTest_field", "short");
        assertEquals("short", DAO.getValue("PropertyCacheTest_field"));
    }
}
