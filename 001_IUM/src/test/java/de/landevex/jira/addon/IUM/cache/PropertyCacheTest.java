package de.landevex.jira.addon.IUM.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.opensymphony.module.propertyset.PropertySet;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.job.JobService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** J31: a replicated "workingJob" change in the settings cache starts or stops the removal job on this node. */
class PropertyCacheTest {

    @Test
    void workingJobChangeStartsAndStopsTheRemovalJob() throws Exception {
        PropertyCachedManager cache = IumHost.bean(PropertyCachedManager.class);
        JobService jobs = IumHost.bean(JobService.class);
        boolean wasWorking = jobs.isWorking();
        try {
            cache.deleteKey("workingJob");
            cache.setKeyValue("workingJob", "off"); // the first value is an add; the adapter reacts to updates
            cache.setKeyValue("workingJob", "on");
            assertTrue(jobs.isWorking());
            cache.setKeyValue("workingJob", "off");
            assertFalse(jobs.isWorking());
        } finally {
            cache.deleteKey("workingJob");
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
    void aFieldStoredAsTextIsReadAndUpdatedAgain() {
        LandevexCachePropertySet cache = new LandevexCachePropertySet((entityName, entityId) -> new TypedPropertySet());
        String longValue = "x".repeat(300);
        cache.setValue("restRoutes", longValue);
        assertEquals(longValue, cache.getValue("restRoutes"));
        cache.setValue("restRoutes", "short");
        assertEquals("short", cache.getValue("restRoutes"));
    }

    /** Keeps each value's type and, as the host's property sets do, refuses to read a text value as a string. */
    private static final class TypedPropertySet implements PropertySet {
        private final Map<String, String> values = new HashMap<>();
        private final Set<String> texts = new HashSet<>();

        public String getString(String key) {
            if (texts.contains(key)) {
                throw new IllegalStateException("Tried to retrieve " + key + " as a string but it is a text");
            }
            return values.get(key);
        }

        public Object getAsActualType(String key) {
            return values.get(key);
        }

        public void setString(String key, String value) {
            texts.remove(key);
            values.put(key, value);
        }

        public void setText(String key, String value) {
            texts.add(key);
            values.put(key, value);
        }

        public void remove() {
            values.clear();
            texts.clear();
        }
    }
}
