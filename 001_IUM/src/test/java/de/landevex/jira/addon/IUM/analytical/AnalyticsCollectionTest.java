/*
 * Checks the analytics path end to end. The first test emits counter and user events through
 * PublisherHelper, then polls three analytics tables by SQL until the background flush has written
 * them, and finally reads the monthly chart REST resources back as admin. A second test checks
 * that the snapshot comparator gives opposite signs when its two arguments are swapped. Audit is
 * switched on for the first test and put back afterwards, and number() turns each single-row
 * aggregate into a long.
 */
package de.landevex.jira.addon.IUM.analytical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.PublisherHelper;
import java.time.LocalDate;
import java.util.Date;
import org.junit.jupiter.api.Test;

/** Usage analytics, events collected and flushed by the service's own one-minute tasks; the charts read them back. */
class AnalyticsCollectionTest {

    /**
     * coalesce turns a sum over no rows for today into 0, so number() always finds a value; the
     * ::date cast compares only the day part.
     */
    private static final String REMOVALS = "SELECT coalesce(sum(\"AUTO_REMOVAL_USER_COUNT\"), 0) AS n FROM \"AO_B12B14_IUM_COUNTER_EVENT\""
            + " WHERE \"DAY\"::date = current_date";
    private static final String BANNED = "SELECT coalesce(sum(\"BANNED\"), 0) AS n FROM \"AO_B12B14_IUM_USER_ACTIVITY\""
            + " WHERE \"USERNAME\" = 'alice' AND \"ACTION_DATE\"::date = current_date";
    private static final String TIERS = "SELECT count(*) AS n FROM \"AO_B12B14_IUM_COUNTER_LICENSE\" WHERE \"DAY\"::date = current_date";

    @Test
    void eventsAreFlushedIntoTheThreeTablesAndTheChartsReadThemBack() throws Exception {
        IumHost.start();
        boolean audit = DAO.getAuditStatus();
        try {
            DAO.updateAuditStatus("true");
            long removals = number(REMOVALS);
            long banned = number(BANNED);
            // The first slot of the comma-separated group list is used; the test expects this
            // single-user event to add 1 to today's removal count.
            PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_AUTO_REMOVAL, "alice", DAO.getIUMGroups().split(",")[0]);
            // as the membership job reports its removals: one event, the quantity removed
            PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_AUTO_REMOVAL, 2, null, DAO.getIUMGroupsDisabled().split(",")[0]);
            PublisherHelper.emitUserActionEvent(ComponentAccessor.getUserManager().getUserByName("alice"), DAO.getIUMGroups().split(",")[0],
                    UserActionEventType.USER_SLOT_REVOKED);

            // 140 seconds leaves room for more than two of the one-minute flush runs; the loop
            // polls once a second and stops as soon as all three tables show the new data.
            long deadline = System.currentTimeMillis() + 140_000;
            while ((number(REMOVALS) < removals + 3 || number(BANNED) <= banned || number(TIERS) == 0) && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
            }
            // These run after the loop whether or not it timed out, so a lagging table shows as a
            // failure naming that table. The expected rise of 3 is 1 from the first event plus the
            // quantity 2 of the second.
            assertEquals(removals + 3, number(REMOVALS), "IUM_COUNTER_EVENT");
            assertTrue(number(BANNED) > banned, "IUM_USER_ACTIVITY");
            assertTrue(number(TIERS) > 0, "IUM_COUNTER_LICENSE");

            LocalDate today = LocalDate.now();
            // getMonthValue is 1-based and unpadded, so March gives "&month=3".
            String month = "?year=" + today.getYear() + "&month=" + today.getMonthValue();
            String revocation = IumHost.rest("GET", "/rest/IUM/latest/charts/revocation" + month, "admin", null).body();
            // (?s) lets .* span line breaks, and matches() must cover the whole body; [1-9]
            // demands a first digit other than 0, so a count of 0 fails while 12 passes.
            assertTrue(revocation.matches("(?s).*\"autoRemovalUserCount\":[1-9].*"), revocation);
            String licenses = IumHost.rest("GET", "/rest/IUM/latest/charts/licenses" + month, "admin", null).body();
            assertTrue(licenses.matches("(?s).*\"licenseTiers\":\\[\\{.*"), licenses);
            String peaks = IumHost.rest("GET", "/rest/IUM/latest/charts/userpeak" + month, "admin", null).body();
            assertTrue(peaks.matches("(?s).*\"userPeaks\":\\[\\{.*"), peaks);
        } finally {
            DAO.updateAuditStatus(String.valueOf(audit));
        }
    }

    @Test
    void snapshotsOfOneUserAndHourOrderByDay() {
        // 86,400,000 ms, one day; the two snapshots share user and hour 08:00 and differ only by
        // day.
        long day = 24 * 3600_000L;
        Date morning = java.sql.Timestamp.valueOf(LocalDate.now().atTime(8, 0));
        UserAnalyticalDTO today = new UserAnalyticalDTO(null, "alice", null, null, null, null, null, 0, 9, morning);
        UserAnalyticalDTO yesterday = new UserAnalyticalDTO(null, "alice", null, null, null, null, null, 0, 9, new Date(morning.getTime() - day));
        // Antisymmetry: if compare(today, yesterday) is positive, compare(yesterday, today) must
        // be negative, and the other way round.
        assertEquals(-Integer.signum(UserAnalyticalDTO.USER_ANALYTICAL_COMPARATOR.compare(today, yesterday)),
                Integer.signum(UserAnalyticalDTO.USER_ANALYTICAL_COMPARATOR.compare(yesterday, today)));
    }

    /**
     * Each query is an aggregate without grouping, so row 0 always exists; the value is read as
     * Number so whatever numeric type the driver returns for sum or count converts to long.
     */
    private static long number(String query) throws Exception {
        return ((Number) IumHost.sql(query).get(0).get("n")).longValue();
    }
}
