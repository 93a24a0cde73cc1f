package de.landevex.jira.addon.IUM.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The side-licence expiry alert (IUMDailyEventJob). Its date rule (30 days, today, after) reads the
 * verified side licence from ConditionEvaluatorImpl.getSideLicense(), which takes no LicenseData from outside
 * and none can be verified here; so the run covers the case without a side licence, and the alert texts are
 * checked through HelperTrialProcessing.markLicenseExpireError with the day counts the job hands it.
 */
class DailyEventJobTest {

    private static final String ALERTS = "SELECT \"ID\", \"MESSAGE\" FROM \"AO_B12B14_IUM_ALERT\" WHERE \"TYPE\" = ? AND \"ID\" > ? ORDER BY \"ID\"";

    @Test
    void runNowWithoutSideLicenceRaisesNoExpiryAlert() throws Exception {
        IumHost.start();
        int last = lastAlertId();
        String result = JobFixtures.runNow("dejob");
        assertEquals("[]", result);
        assertEquals(0, IumHost.sql(ALERTS, AlertType.ALERT_LICENSE_EXPIRE.getValue(), last).size());
    }

    @Test
    void expiryAlertTellsWillExpireTodayAndExpired() throws Exception {
        HelperTrialProcessing helper = IumHost.bean(HelperTrialProcessing.class);
        int last = lastAlertId();
        try {
            helper.markLicenseExpireError(AlertType.ALERT_LICENSE_EXPIRE, 29);
            helper.markLicenseExpireError(AlertType.ALERT_LICENSE_EXPIRE, 0);
            helper.markLicenseExpireError(AlertType.ALERT_LICENSE_EXPIRE, -2);
            List<Map<String, Object>> rows = IumHost.sql(ALERTS, AlertType.ALERT_LICENSE_EXPIRE.getValue(), last);
            assertEquals(3, rows.size());
            assertTrue(rows.get(0).get("MESSAGE").toString().contains("expires in <b>29 day(s)"), rows.toString());
            assertTrue(rows.get(1).get("MESSAGE").toString().contains("expires today"), rows.toString());
            assertTrue(rows.get(2).get("MESSAGE").toString().contains("expired 2 day(s) ago"), rows.toString());
        } finally {
            IumHost.sql("DELETE FROM \"AO_B12B14_IUM_ALERT\" WHERE \"ID\" > ?", last);
        }
    }

    private static int lastAlertId() throws Exception {
        Object id = IumHost.sql("SELECT max(\"ID\") AS m FROM \"AO_B12B14_IUM_ALERT\"").get(0).get("m");
        return id == null ? 0 : ((Number) id).intValue();
    }

    @Test
    void onlyAdministratorsReachTheJobAndRunsStartOrStopByPost() throws Exception {
        JobFixtures.adminOnly("dejob", "clean");
    }
}
