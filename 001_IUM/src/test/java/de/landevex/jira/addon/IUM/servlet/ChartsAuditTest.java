/*
 * Drives the audit controls under /rest/IUM/latest/charts and the audit tab of the ium-config
 * servlet on a running host. It covers switching event collection off and on, choosing the
 * displayed month, dropping the three audit tables, refusing a non-administrator, and the hourly
 * peak query. Each test that changes a stored setting reads it through DAO first and writes it
 * back in finally, so a failed assertion leaves the configuration as it was. Audit rows are
 * written straight into the AO_B12B14_ tables with SQL, so each expected figure can be traced to
 * the inserted rows.
 */
package de.landevex.jira.addon.IUM.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.analytical.CounterActionEventType;
import de.landevex.jira.addon.IUM.analytical.LicenseAnalyticalService;
import de.landevex.jira.addon.IUM.analytical.ServiceMarkerType;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.PublisherHelper;
import org.junit.jupiter.api.Test;

/** Audit control through REST /charts/auditstatus and /charts/dropaudit, and the config page ?page=audit. */
class ChartsAuditTest {

    @Test
    void auditStatusSwitchesCollectionOffAndOn() throws Exception {
        IumHost.start();
        // Saved before toggling and written back as the string "true" or "false", because
        // updateAuditStatus takes a String.
        boolean audit = DAO.getAuditStatus();
        LicenseAnalyticalService service = IumHost.bean(LicenseAnalyticalService.class);
        try {
            // The response body only has to contain the new value; the following DAO read checks
            // that the value was actually stored.
            assertTrue(IumHost.rest("POST", "/rest/IUM/latest/charts/auditstatus", "admin", "{\"auditStatus\":false}").body().contains("false"));
            assertFalse(DAO.getAuditStatus());
            // With collection off, an emitted logout must add nothing to the JIRA counter.
            assertEquals(0, countedLogouts(service), "no event is counted while the audit is off");

            assertTrue(IumHost.rest("POST", "/rest/IUM/latest/charts/auditstatus", "admin", "{\"auditStatus\":true}").body().contains("true"));
            assertTrue(DAO.getAuditStatus());
            // Once collection is back on, the same single event must add exactly one.
            assertEquals(1, countedLogouts(service));
        } finally {
            DAO.updateAuditStatus(String.valueOf(audit));
        }
    }

    @Test
    void auditPageShowsTheChosenMonth() throws Exception {
        IumHost.start();
        int month = DAO.getMonthAudit();
        int year = DAO.getYearAudit();
        try {
            IumHost.Browser admin = new IumHost.Browser().login("admin");
            String page = admin.get("/plugins/servlet/ium-config?page=audit").body();
            // The config form carries its atl_token in a hidden field, and the POST has to send it
            // back, so it is scraped from the page first. The page itself is the failure message
            // if it is missing.
            java.util.regex.Matcher token = java.util.regex.Pattern.compile("name=\"atl_token\" value=\"([^\"]*)\"").matcher(page);
            assertTrue(token.find(), page);
            java.time.YearMonth chosen = java.time.YearMonth.now().minusMonths(1);
            // The month key is the four-digit year followed by the zero-padded month, so month 2
            // becomes "02" in the key.
            String key = String.format("%04d%02d", chosen.getYear(), chosen.getMonthValue());
            page = admin.post("/plugins/servlet/ium-config", java.util.Map.of("page", "audit", "atl_token", token.group(1), "monthAudit", key)).body();
            // The posted key must come back as the selected option, and the chart link must use
            // the same year with the month unpadded.
            assertTrue(page.contains("value=\"" + key + "\" selected"), page);
            assertTrue(page.contains("year=" + chosen.getYear() + "&month=" + chosen.getMonthValue()), page);
        } finally {
            DAO.updateMonthAudit(String.valueOf(month));
            DAO.updateYearAudit(String.valueOf(year));
        }
    }

    @Test
    void dropAuditEmptiesTheThreeTables() throws Exception {
        IumHost.start();
        // One row goes into each of the three tables, so a count of zero afterwards shows the drop
        // really deleted rows rather than finding empty tables.
        IumHost.sql("INSERT INTO \"AO_B12B14_IUM_COUNTER_LICENSE\" (\"DAY\") VALUES (now() - interval '400 days')");
        IumHost.sql("INSERT INTO \"AO_B12B14_IUM_COUNTER_EVENT\" (\"DAY\", \"SERVICE_MARKER_TYPE\") VALUES (now() - interval '400 days', 1)");
        IumHost.sql("INSERT INTO \"AO_B12B14_IUM_USER_ACTIVITY\" (\"ACTION_DATE\", \"USERNAME\") VALUES (now() - interval '400 days', 'ChartsAuditTest_u')");
        String body = IumHost.rest("POST", "/rest/IUM/latest/charts/dropaudit", "admin", null).body();
        assertTrue(body.contains("\"drop\":true"), body);
        // Bare table names; the AO_B12B14_ prefix is added when each one is queried.
        for (String table : new String[] {"IUM_COUNTER_LICENSE", "IUM_COUNTER_EVENT", "IUM_USER_ACTIVITY"}) {
            // count(*) comes back as some Number subtype depending on the driver, so it is
            // normalised with longValue before being compared with 0L. The table name labels a
            // failure.
            assertEquals(0L, ((Number) IumHost.sql("SELECT count(*) AS n FROM \"AO_B12B14_" + table + "\"").get(0).get("n")).longValue(), table);
        }
    }

    @Test
    void auditControlNeedsAnAdministrator() throws Exception {
        IumHost.start();
        boolean audit = DAO.getAuditStatus();
        // Gives the drop route something to delete, so the row-count check afterwards shows
        // whether a refused drop ran anyway.
        IumHost.sql("INSERT INTO \"AO_B12B14_IUM_USER_ACTIVITY\" (\"ACTION_DATE\", \"USERNAME\") VALUES (now(), 'ChartsAuditTest_alice')");
        try {
            // alice posts the opposite of the current status, so a change that got through despite
            // the 403 would show up in the next assertion.
            assertEquals(403, IumHost.rest("POST", "/rest/IUM/latest/charts/auditstatus", "alice", "{\"auditStatus\":" + !audit + "}").statusCode());
            assertEquals(audit, DAO.getAuditStatus());
            assertEquals(403, IumHost.rest("POST", "/rest/IUM/latest/charts/dropaudit", "alice", null).statusCode());
            assertEquals(1, IumHost.sql("SELECT 1 FROM \"AO_B12B14_IUM_USER_ACTIVITY\" WHERE \"USERNAME\" = 'ChartsAuditTest_alice'").size());
        } finally {
            DAO.updateAuditStatus(String.valueOf(audit));
            // The extra activity row is removed whatever the outcome; the audit status is restored
            // just above it.
            IumHost.sql("DELETE FROM \"AO_B12B14_IUM_USER_ACTIVITY\" WHERE \"USERNAME\" = 'ChartsAuditTest_alice'");
        }
    }

    @Test
    void userPeak2ShowsTheHourWithTheLongestQueue() throws Exception {
        IumHost.start();
        try {
            // Three users with BANNED values 2, 2 and 0, all in action hour 9 on one day. The
            // expected peak is therefore hour 9, with peakBanned 4 (2+2+0) and peakUsers 3 (one
            // per row).
            for (String[] user : new String[][] {{"alice", "2"}, {"bob", "2"}, {"carol", "0"}}) {
                IumHost.sql("INSERT INTO \"AO_B12B14_IUM_USER_ACTIVITY\" (\"USERNAME\", \"IUM\", \"IUM_JIRA\", \"IUM_JSM\", \"BANNED\", \"ACTION_HOUR\", \"ACTION_DATE\")"
                        + " VALUES (?, 1, 1, 0, ?, 9, '2001-02-03')", user[0], Integer.valueOf(user[1]));
            }
            // The year and month parameters select exactly the month of the inserted rows.
            String body = IumHost.rest("GET", "/rest/IUM/latest/charts/userpeak2?year=2001&month=2", "admin", null).body();
            assertTrue(body.contains("\"hour\":9") && body.contains("\"peakBanned\":4") && body.contains("\"peakUsers\":3"), body);
        } finally {
            // Cleanup deletes by the inserted date, which removes all three rows.
            IumHost.sql("DELETE FROM \"AO_B12B14_IUM_USER_ACTIVITY\" WHERE \"ACTION_DATE\" = '2001-02-03'");
        }
    }

    /** Emits one logout event for the enabled group; the count it added, retried if a flush swapped the counters meanwhile. */
    private static long countedLogouts(LicenseAnalyticalService service) {
        // The first entry of the comma-separated group list is used as the enabled group carried
        // by the event.
        String group = DAO.getIUMGroups().split(",")[0];
        for (int i = 0; i < 3; i++) {
            // The counter map is read before and after the event, and its identity is checked at
            // the end. If the service swapped in a new map while the event was counted, before and
            // after came from different counters, so the difference would mean nothing and the
            // loop tries again.
            java.util.Map<ServiceMarkerType, ?> counters = service.getCounterAction();
            long before = service.getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA).getLogoutUserCount();
            PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_LOGOUT, "alice", group);
            long after = service.getCounterAction().get(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA).getLogoutUserCount();
            if (service.getCounterAction() == counters) {
                return after - before;
            }
        }
        // Three tries in a row hit a swap, so no reliable difference could be measured.
        throw new AssertionError("the counters were flushed during every try");
    }
}
