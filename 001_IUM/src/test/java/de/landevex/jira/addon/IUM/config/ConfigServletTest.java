/*
 * Logs in as admin and drives the config servlet pages by GET and form POST, checking both the
 * returned HTML and the values then read through DAO. Each test runs between keepSettings, which
 * snapshots the plugin settings and the audit coverage row, and restoreSettings, which puts both
 * back and re-enables the licence. Forms carry the XSRF token read from a page of the same
 * session, and form() assembles them. Other tests break a save with a database trigger, send
 * script text and foreign Referer or Origin headers, and switch the licence off.
 */
package de.landevex.jira.addon.IUM.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.AdminPages;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.IumHost.Browser;
import de.landevex.jira.addon.IUM.LicensedPluginLicenseManager;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings pages of the config servlet; the XSS and origin checks; the unlicensed licence page. */
class ConfigServletTest {

    private static final String CONFIG = "/plugins/servlet/ium-config";
    /**
     * Key of the host's user-management audit coverage row in plugin_setting, which the logging
     * page is expected to write.
     */
    private static final String AUDIT_KEY = "com.atlassian.audit.plugin:audit-config:coverage:user_management";

    private Map<String, String> settings;
    private List<Map<String, Object>> audit;

    @BeforeEach
    void keepSettings() throws Exception {
        IumHost.start();
        settings = AdminPages.snapshot();
        // The list is empty when the row does not exist; restoreSettings relies on that to decide
        // whether to put it back.
        audit = IumHost.sql("SELECT property_value FROM plugin_setting WHERE property_key = ?", AUDIT_KEY);
    }

    @AfterEach
    void restoreSettings() throws Exception {
        // Reset here as well as in the tests' own finally blocks, so a failing test never leaves
        // the shared static flag off.
        LicensedPluginLicenseManager.licensed = true;
        AdminPages.restore(settings);
        // Delete, then re-insert the saved value: a row that a test created where none existed is
        // removed, and an existing row gets its old value back.
        IumHost.sql("DELETE FROM plugin_setting WHERE property_key = ?", AUDIT_KEY);
        if (!audit.isEmpty()) {
            IumHost.sql("INSERT INTO plugin_setting (entity_name, entity_id, property_key, property_value) VALUES ('jira.properties', 1, ?, ?)",
                    AUDIT_KEY, audit.get(0).get("property_value"));
        }
    }

    /**
     * Builds the POST body: token and page id, then name/value pairs. Pairs must come in an even
     * count or pairs[i + 1] throws, and a repeated name keeps its last value. Example: form("t",
     * "kbr", "kbrRealm", "X") gives {atl_token=t, page=kbr, kbrRealm=X}.
     */
    private static Map<String, String> form(String token, String page, String... pairs) {
        Map<String, String> form = new HashMap<>();
        form.put("atl_token", token);
        form.put("page", page);
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    @Test
    void everyPageOpensAndSavesAsAdmin() throws Exception {
        Browser admin = new Browser().login("admin");
        // Twelve page ids; each must answer 200 and contain a form element.
        for (String page : new String[] {"group", "design", "adv", "kbr", "saml", "logging", "user", "job", "sync", "watcher", "audit", "sl"}) {
            HttpResponse<String> r = admin.get(CONFIG + "?page=" + page);
            assertEquals(200, r.statusCode(), page);
            assertTrue(r.body().contains("<form"), page);
        }
        // One token serves all the saves below, since they run in the same session.
        String token = AdminPages.token(admin, CONFIG + "?page=group");

        // The service desk and core fields are sent empty, so their positions stay empty in the
        // stored lists.
        HttpResponse<String> saved = admin.post(CONFIG, form(token, "group", "IUMGroupSoftware", "IUM_Enabled",
                "IUMGroupDisableSoftware", "IUM_Disabled", "queueSizeSoftware", "4", "IUMGroupServiceDesk", "",
                "IUMGroupCore", "", "duration", "30", "inactivityDuration", "7"));
        assertTrue(saved.body().contains("ium-success"), saved.body());
        // positional slots software, service desk, core; the internal size defaults to 1 beside a queue size
        assertEquals("IUM_Enabled,,", DAO.getIUMGroups());
        assertEquals("IUM_Disabled,,", DAO.getIUMGroupsDisabled());
        // Each positional list has three slots; "4,," is software 4 followed by two empty slots.
        assertEquals("4,,", DAO.getValue("queueSize"));
        assertEquals("1,,0", DAO.getInternalQueueSize());
        assertEquals("30", DAO.getDuration());
        assertEquals("7", DAO.getInactivityDuration());

        admin.post(CONFIG, form(token, "design", "urlLogo", "logo-cst.png", "heightLogo", "120",
                "queueMessage", "Wait for ConfigServletTest", "tempDisconnect", ""));
        String preview = admin.get(CONFIG + "?page=preview").body();
        assertTrue(preview.contains("Wait for ConfigServletTest"), preview);
        // The preview renders the saved logo name and height, which shows that the design save
        // took effect.
        assertTrue(preview.contains("fileName=logo-cst.png") && preview.contains("height=\"120\""), preview);
        // An empty tempDisconnect field still leaves a non-empty message.
        assertFalse(DAO.getTempDisconnectMessage().isEmpty());

        // Read before the save: "often" is not a number, and the test expects the stored interval
        // to stay as it was.
        String interval = DAO.getValue(DAO.SYNC_LICENSE_INTERVAL);
        admin.post(CONFIG, form(token, "adv", "urlRest", "rest/api/2/search", "syncLicenseInterval", "often",
                "restAuthorizeUsers", "alice", "activeReader", "yes"));
        assertEquals("rest/api/2/search", DAO.getUrlRest());
        assertEquals(interval, DAO.getValue(DAO.SYNC_LICENSE_INTERVAL));
        assertEquals(List.of("alice"), DAO.getRestAuthorizeUsersAsList());
        // The submitted "yes" is stored as "on".
        assertEquals("on", DAO.getActiveReader());

        admin.post(CONFIG, form(token, "kbr", "kbrComputerAccount", "HTTP/jira", "kbrComputerPassword", "pw",
                "kbrRealm", "EXAMPLE.TEST", "kbrKDC", "localhost"));
        assertEquals("EXAMPLE.TEST", DAO.getKbrRealm());
        assertEquals("HTTP/jira", DAO.getKbrComputerAccount());

        HttpResponse<String> saml = admin.post(CONFIG, form(token, "saml", "samlIdp", "http://localhost/idp", "samlMapping", "uid"));
        assertTrue(saml.body().contains("ium-success"), saml.body());
        assertEquals("http://localhost/idp", DAO.getSamlIdp());
        assertEquals("uid", DAO.getSamlMapping());

        // Only the logger box is sent; the audit coverage row is expected to become "off".
        admin.post(CONFIG, form(token, "logging", "logger", "on"));
        assertTrue(DAO.getLoggerLevel());
        assertEquals(List.of(Map.of("property_value", "off")),
                IumHost.sql("SELECT property_value FROM plugin_setting WHERE property_key = ?", AUDIT_KEY));
        // Now only audit is sent, so the logger reads false while the coverage row is expected to
        // become "base".
        admin.post(CONFIG, form(token, "logging", "audit", "on"));
        assertFalse(DAO.getLoggerLevel());
        assertEquals(List.of(Map.of("property_value", "base")),
                IumHost.sql("SELECT property_value FROM plugin_setting WHERE property_key = ?", AUDIT_KEY));
    }

    @Test
    void aSaveThatFailsShowsItsError() throws Exception {
        Browser admin = new Browser().login("admin");
        String token = AdminPages.token(admin, CONFIG + "?page=kbr");
        // A PostgreSQL trigger function that aborts any write with the given message; the token
        // was fetched before it exists.
        IumHost.sql("CREATE OR REPLACE FUNCTION cst_refuse() RETURNS trigger AS $$ BEGIN RAISE EXCEPTION 'realm not stored'; END $$ LANGUAGE plpgsql");
        // Fires only for keys ending in kbrRealm, so other settings writes still succeed.
        IumHost.sql("CREATE TRIGGER cst_refuse BEFORE INSERT OR UPDATE ON plugin_setting FOR EACH ROW"
                + " WHEN (NEW.property_key LIKE '%kbrRealm') EXECUTE FUNCTION cst_refuse()");
        try {
            String page = admin.post(CONFIG, form(token, "kbr", "kbrRealm", "EXAMPLE.TEST")).body();
            // The database message must reach the page inside the error block, and no success
            // block may appear.
            assertTrue(page.contains("ium-error") && page.contains("realm not stored") && !page.contains("ium-success"), page);
        } finally {
            // The trigger is dropped before the function it depends on.
            IumHost.sql("DROP TRIGGER cst_refuse ON plugin_setting");
            IumHost.sql("DROP FUNCTION cst_refuse()");
        }
    }

    @Test
    void scriptInputAndForeignOriginAreRejected() throws Exception {
        Browser admin = new Browser().login("admin");
        String token = AdminPages.token(admin, CONFIG + "?page=design");
        String logo = DAO.getUrlLogo();

        // the wrapper neutralises what is read through it: the page id loses its script part
        assertTrue(admin.get(CONFIG + "?page=des%3Cscript%3Ex%3C/script%3Eign").body().contains("name=\"urlLogo\""));

        // Script text in a field ends the request with a redirect to login.jsp instead of a saved
        // value.
        HttpResponse<String> script = admin.post(CONFIG, form(token, "design", "urlLogo", "<script>alert(1)</script>x.png"));
        assertEquals(302, script.statusCode());
        assertTrue(script.headers().firstValue("Location").orElse("").contains("login.jsp"));
        assertEquals(logo, DAO.getUrlLogo());

        // A Referer from the host's own URL is accepted and the logo saved; the foreign one below
        // is refused and the value left as it was.
        assertEquals(200, post(admin, "Referer", IumHost.url(CONFIG + "?page=design"), token, "same-site.png").statusCode());
        assertEquals("same-site.png", DAO.getUrlLogo());
        assertEquals(302, post(admin, "Referer", "http://evil.example/page", token, "referer.png").statusCode());
        assertEquals("same-site.png", DAO.getUrlLogo());
        // a failed referrer or origin check ends the session
        assertEquals(302, admin.get(CONFIG + "?page=design").statusCode());

        // Logging in again gives a new session, which needs a fresh token.
        admin.login("admin");
        token = AdminPages.token(admin, CONFIG + "?page=design");
        // A foreign Origin header is refused the same way and also ends the session.
        assertEquals(302, post(admin, "Origin", "http://evil.example", token, "origin.png").statusCode());
        assertEquals("same-site.png", DAO.getUrlLogo());
        assertEquals(302, admin.get(CONFIG + "?page=design").statusCode());

        // the user management servlet checks the same before acting
        Browser other = new Browser().login("admin");
        String userToken = AdminPages.token(other, "/plugins/servlet/ium-user");
        // Sent by hand so a foreign Origin header can be added to a list action of the user
        // servlet.
        HttpResponse<String> listed = other.client.send(HttpRequest.newBuilder(URI.create(IumHost.url("/plugins/servlet/ium-user")))
                .header("Content-Type", "application/x-www-form-urlencoded").header("Origin", "http://evil.example")
                .POST(HttpRequest.BodyPublishers.ofString("atl_token=" + userToken + "&action=list&fromgroup=IUM_Disabled")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(302, listed.statusCode());
        // Script text in the group name is turned away with a redirect.
        HttpResponse<String> scripted = other.post("/plugins/servlet/ium-user",
                Map.of("atl_token", userToken, "action", "list", "fromgroup", "IUM_Disabled<script>x</script>"));
        assertEquals(302, scripted.statusCode());
    }

    /**
     * Sends the design form directly so one chosen header can be set; the logo goes into the body
     * unencoded, so callers pass plain file names.
     */
    private static HttpResponse<String> post(Browser browser, String header, String value, String token, String logo) throws Exception {
        return browser.client.send(HttpRequest.newBuilder(URI.create(IumHost.url(CONFIG)))
                .header("Content-Type", "application/x-www-form-urlencoded").header(header, value)
                .POST(HttpRequest.BodyPublishers.ofString("atl_token=" + token + "&page=design&heightLogo=100&urlLogo=" + logo)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void unlicensedShowsLicencePageAndFiltersLetRequestsThrough() throws Exception {
        Browser admin = new Browser().login("admin");
        // Taken while the flag is still on, so the POST below carries a valid token.
        String token = AdminPages.token(admin, CONFIG + "?page=group");
        String groups = DAO.getIUMGroups();
        LicensedPluginLicenseManager.licensed = false;
        try {
            String page = admin.get(CONFIG + "?page=group").body();
            // Unlicensed, the group page shows the licence notice and no group field, while the sl
            // page below still offers the side licence input.
            assertTrue(page.contains("no valid licence") && !page.contains("IUMGroupSoftware"), page);
            assertTrue(admin.get(CONFIG + "?page=sl").body().contains("name=\"sideLicense\""));
            String saved = admin.post(CONFIG, form(token, "group", "IUMGroupSoftware", "jira-software-users")).body();
            assertTrue(saved.contains("no valid licence"), saved);
            // The refused save leaves the stored groups as they were.
            assertEquals(groups, DAO.getIUMGroups());
            assertTrue(admin.get("/plugins/servlet/ium-user").body().contains("no valid licence"));

            // a parked user passes the seat gatekeeper untouched: no seat, no waiting page
            assertTrue(IumHost.isMember("grace", "IUM_Disabled"));
            HttpResponse<String> parked = new Browser().login("grace").get("/plugins/servlet/ium-license");
            assertEquals(200, parked.statusCode());
            assertTrue(parked.body().contains("IUM - Licences"), parked.body());
            assertFalse(IumHost.isMember("grace", "IUM_Enabled"));
        } finally {
            LicensedPluginLicenseManager.licensed = true;
        }
    }
}
