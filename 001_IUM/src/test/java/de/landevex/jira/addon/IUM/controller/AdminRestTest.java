/*
 * Calls the admin REST resources under /rest/IUM/latest as admin and as alice, setting up rows by
 * SQL or DAO beforehand and checking the JSON or the status codes. Tests that change shared state
 * undo it in finally: the renamed default group, the settings snapshot, the inserted alert and the
 * index set. The cron preview goes through a hand-built GET; the other calls go through
 * IumHost.rest with a user name.
 */
package de.landevex.jira.addon.IUM.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.AdminPages;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.config.DAO;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.host.HostDatabase;
import standin.host.RequestScope;

/** The admin REST resources (assistant, settings export, alerts, SAML notice, cron preview, DB indexes, current user). */
class AdminRestTest {

    private static final String REST = "/rest/IUM/latest";
    /**
     * In LIKE an underscore matches any character, so the backslash makes it literal and only
     * names starting with "ium_" match. Rows are returned, and callers count them.
     */
    private static final String INDEX_COUNT = "SELECT indexname FROM pg_indexes WHERE indexname LIKE 'ium\\_%'";

    private static HttpResponse<String> rest(String method, String path, String user) throws Exception {
        return IumHost.rest(method, REST + path, user, null);
    }

    /** A GET as a browser sends it, without a content type (the cron resource consumes text/html only). */
    private static HttpResponse<String> cron(String expression) throws Exception {
        // The expression is URL-encoded, so "0 0 12 * * ?" travels with its spaces and question
        // mark escaped; the Basic header carries base64 of "admin:admin".
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(IumHost.url(REST + "/cron/validate?cronExpression="
                + URLEncoder.encode(expression, StandardCharsets.UTF_8))))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void assistantCreatesTheMissingDefaultGroup() throws Exception {
        IumHost.start();
        // Renames the default parked group away so the assistant finds it missing.
        IumHost.sql("UPDATE cwd_group SET group_name = 'art_parked', lower_group_name = 'art_parked' WHERE lower_group_name = 'ium_disabled'");
        try {
            RequestScope.clear();
            // The second call below shows that the assistant can run again without creating a
            // duplicate group.
            assertEquals(204, rest("POST", "/assistant/start", "admin").statusCode());
            assertEquals(1, IumHost.sql("SELECT 1 FROM cwd_group WHERE group_name = 'IUM_Disabled'").size());
            assertEquals(204, rest("POST", "/assistant/start", "admin").statusCode());
            assertEquals(1, IumHost.sql("SELECT 1 FROM cwd_group WHERE lower_group_name = 'ium_disabled'").size());
            assertEquals(1, IumHost.sql("SELECT 1 FROM cwd_group WHERE lower_group_name = 'ium_enabled'").size());
        } finally {
            // The created group is deleted before the rename back, which would otherwise clash on
            // lower_group_name.
            IumHost.sql("DELETE FROM cwd_group WHERE lower_group_name = 'ium_disabled'");
            IumHost.sql("UPDATE cwd_group SET group_name = 'IUM_Disabled', lower_group_name = 'ium_disabled' WHERE lower_group_name = 'art_parked'");
            RequestScope.clear();
        }
    }

    @Test
    void settingsExportHoldsTheConfiguration() throws Exception {
        IumHost.start();
        Map<String, String> settings = AdminPages.snapshot();
        try {
            DAO.setValue("duration", "37");
            HttpResponse<String> r = rest("GET", "/settings/export", "admin");
            assertEquals(200, r.statusCode(), r.body());
            // Looks for "duration": "37" with a space after the colon, the form the export writes.
            assertTrue(r.body().contains("\"duration\": \"37\"") && r.body().contains("\"isTrial\"")
                    && r.body().contains("\"logger\""), r.body());
        } finally {
            AdminPages.restore(settings);
        }
    }

    @Test
    void adminAlertsAreListedAndDismissed() throws Exception {
        IumHost.start();
        // TYPE 9001 marks the row so cleanup deletes only it; ADMIN true and USER false make it an
        // admin alert.
        IumHost.sql("INSERT INTO \"AO_B12B14_IUM_ALERT\" (\"MESSAGE\", \"TYPE\", \"USER_NAME\", \"ACTIVE\", \"ADMIN\", \"USER\")"
                + " VALUES ('AdminRestTest alert', 9001, 'admin', true, true, false)");
        try {
            assertTrue(rest("GET", "/ium-alert/alerts", "admin").body().contains("AdminRestTest alert"));
            assertFalse(rest("GET", "/ium-alert/alerts", "alice").body().contains("AdminRestTest alert"));
            // alice's dismiss does not return the admin alert; admin's dismiss does, and after
            // that the alert is no longer listed.
            assertFalse(rest("POST", "/ium-alert/dismiss", "alice").body().contains("AdminRestTest alert"));
            assertTrue(rest("POST", "/ium-alert/dismiss", "admin").body().contains("AdminRestTest alert"));
            assertFalse(rest("GET", "/ium-alert/alerts", "admin").body().contains("AdminRestTest alert"));
        } finally {
            IumHost.sql("DELETE FROM \"AO_B12B14_IUM_ALERT\" WHERE \"TYPE\" = 9001");
        }
    }

    @Test
    void samlNoticeShowsForUncheckedSignatures() throws Exception {
        IumHost.start();
        Map<String, String> settings = AdminPages.snapshot();
        try {
            DAO.updateSamlIdp("http://localhost/idp");
            DAO.updateSamlMapping("uid");
            // With the IdP and mapping set and an empty certificate, the notice is expected to
            // show to admins only; a certificate with signature validation then hides it.
            DAO.setValue(DAO.SAML_CERTIFICATE, "");
            assertTrue(rest("GET", "/saml-security-notice/status", "admin").body().contains("\"show\":true"));
            assertTrue(rest("GET", "/saml-security-notice/status", "alice").body().contains("\"show\":false"));
            DAO.setValue(DAO.SAML_CERTIFICATE, "MIIBcert");
            DAO.setValue(DAO.SAML_VALIDATE_SIGNATURE, "true");
            assertTrue(rest("GET", "/saml-security-notice/status", "admin").body().contains("\"show\":false"));
        } finally {
            AdminPages.restore(settings);
        }
    }

    @Test
    void cronPreviewListsNextRunsAndRejectsBadExpressions() throws Exception {
        HttpResponse<String> ok = cron("0 0 12 * * ?");
        assertEquals(200, ok.statusCode());
        // Cron fields are seconds, minutes and hours, so this expression runs daily at noon. split
        // with -1 keeps trailing empty parts, so parts minus one counts the occurrences:
        // "a12:00b12:00" splits into 3, giving 2.
        assertEquals(10, ok.body().split("12:00", -1).length - 1, ok.body());

        // Hour 25 is out of range: the reply is still 200, with no future schedules and an error
        // text.
        HttpResponse<String> bad = cron("0 0 25 * * ?");
        assertEquals(200, bad.statusCode());
        assertTrue(bad.body().contains("\"futureSchedules\":[]") && bad.body().contains("\"error\":\""), bad.body());
        // An empty expression is refused outright with 400.
        assertEquals(400, cron("").statusCode());
    }

    @Test
    void indexesAreDroppedAndCreated() throws Exception {
        IumHost.start();
        // Records whether any ium_ index existed before, so finally can put back the same state.
        boolean present = !IumHost.sql(INDEX_COUNT).isEmpty();
        try {
            HttpResponse<String> info = rest("GET", "/generator/dbinfo", "admin");
            assertEquals(200, info.statusCode());
            // The regex keeps the last path segment of the JDBC URL before any query:
            // ".../jiradb?ssl=true" gives "jiradb", the database name that dbinfo must show.
            assertTrue(info.body().contains(HostDatabase.get().getUrl().replaceAll(".*/([^/?]+).*", "$1")), info.body());

            assertEquals(200, rest("POST", "/generator/dropIndexes", "admin").statusCode());
            assertTrue(IumHost.sql(INDEX_COUNT).isEmpty());
            HttpResponse<String> created = rest("POST", "/generator/createIndexes", "admin");
            assertEquals(200, created.statusCode(), created.body());
            // Five indexes are expected after creation.
            assertEquals(5, IumHost.sql(INDEX_COUNT).size(), created.body());

            assertTrue(rest("GET", "/generator/indexes", "admin").body().contains("ium_mem_parent_child"));
            // The runner reports result rows as text; 6 * 7 gives "Row:42".
            assertTrue(rest("POST", "/generator/runner?sql=" + URLEncoder.encode("SELECT 6 * 7", StandardCharsets.UTF_8), "admin")
                    .body().contains("Row:42"));
        } finally {
            rest("POST", present ? "/generator/createIndexes" : "/generator/dropIndexes", "admin");
        }
    }

    @Test
    void generatorAndExportNeedAnAdministrator() throws Exception {
        IumHost.start();
        String sql = "/generator/runner?sql=" + URLEncoder.encode("SELECT 6 * 7", StandardCharsets.UTF_8);
        assertEquals(403, rest("GET", "/settings/export", "alice").statusCode());
        assertEquals(403, rest("GET", "/generator/dbinfo", "alice").statusCode());
        assertEquals(403, rest("POST", "/generator/createIndexes", "alice").statusCode());
        assertEquals(403, rest("POST", "/generator/dropIndexes", "alice").statusCode());
        assertEquals(403, rest("POST", sql, "alice").statusCode());
        // admin gets 405 on GET, so the runner accepts only POST.
        assertEquals(405, rest("GET", sql, "admin").statusCode());
    }

    @Test
    void currentUserEndpointAnswers() throws Exception {
        HttpResponse<String> r = rest("GET", "/users", "alice");
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("\"isAdmin\":true"), r.body());
    }
}
