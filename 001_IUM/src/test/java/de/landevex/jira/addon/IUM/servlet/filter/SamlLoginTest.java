/*
 * Posts hand-built, unsigned, Base64-encoded SAML responses to the SAML filter path and the
 * servlet path, then judges seat grants by whether a SeatFixture user joined the pair's enabled
 * group. Before each test the DAO's SAML IdP and attribute mapping are set to IDP and "uid"; after
 * each, both are restored and the static licence flag is set back to true. Each test opens its
 * SeatFixture in try-with-resources, so the fixture is closed even when an assertion fails.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import static de.landevex.jira.addon.IUM.IumHost.isMember;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.LicensedPluginLicenseManager;
import de.landevex.jira.addon.IUM.SeatFixture;
import de.landevex.jira.addon.IUM.config.DAO;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SAML login seat grant (IntelligentUserManagerSAMLFilter, SAMLServlet). */
class SamlLoginTest {

    /**
     * Tests expect a redirect here whenever no on-site destination applies.
     */
    private static final String IDP = "https://idp.example.test/sso";
    /**
     * The settings found before each test, written back in restore().
     */
    private String idp;
    private String mapping;

    @BeforeEach
    void idp() throws Exception {
        IumHost.start();
        idp = DAO.getSamlIdp();
        mapping = DAO.getSamlMapping();
        DAO.updateSamlIdp(IDP);
        // With the mapping "uid", the user comes from the uid element, not from the NameID, as the
        // first filter test asserts.
        DAO.updateSamlMapping("uid");
    }

    @AfterEach
    void restore() {
        DAO.updateSamlIdp(idp);
        DAO.updateSamlMapping(mapping);
        // servletQueuesWhenFullThenGrants sets the flag to false, so it is reset for the tests
        // that follow.
        LicensedPluginLicenseManager.licensed = true;
    }

    /** A SAML response naming one user in the NameID and another in the attribute "uid". */
    private static String response(String nameId, String uid) {
        // The names are concatenated without escaping, so they must not contain XML special
        // characters.
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
                + "<saml:Assertion><saml:Subject><saml:NameID>" + nameId + "</saml:NameID></saml:Subject>"
                + "<saml:AttributeStatement><uid>" + uid + "</uid></saml:AttributeStatement></saml:Assertion></samlp:Response>";
        // Encoded as one unbroken line; filterReadsResponseWrappedInLines adds the line breaks
        // itself.
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void filterGrantsSeatToMappedUserAndGoesToStoredDestination() throws Exception {
        try (SeatFixture pair = new SeatFixture("samlf", 2, 30)) {
            String a = SeatFixture.user("samlf_a", pair.disabled);
            String other = SeatFixture.user("samlf_other", pair.disabled);
            IumHost.Browser browser = new IumHost.Browser();
            // The login gives the browser a session, so the os_destination of the next request is
            // kept where the SAML post can find it.
            browser.post("/login.jsp", Map.of("os_username", "alice", "os_password", "alice")); // a session cookie
            browser.get("/login.jsp?os_destination=/browse/SW-7");

            // other goes in the NameID and a in uid; only a may get the seat.
            HttpResponse<String> r = browser.post("/plugins/servlet/samlsso", Map.of("SAMLResponse", response(other, a)));

            assertEquals(302, r.statusCode());
            // Strips scheme and host so that absolute and relative Location values compare as the
            // same path.
            assertEquals("/browse/SW-7", r.headers().firstValue("Location").orElse("").replaceFirst("^https?://[^/]+", ""));
            assertTrue(isMember(a, pair.enabled), "the user of the configured mapping (uid)");
            assertFalse(isMember(other, pair.enabled), "not the NameID");
        }
    }

    @Test
    void filterGoesToIdpInsteadOfOffSiteDestination() throws Exception {
        try (SeatFixture pair = new SeatFixture("samlo", 2, 30)) {
            String a = SeatFixture.user("samlo_a", pair.disabled);
            IumHost.Browser browser = new IumHost.Browser();
            browser.post("/login.jsp", Map.of("os_username", "alice", "os_password", "alice")); // a session cookie
            // An off-site destination; the filter must redirect to IDP instead.
            browser.get("/login.jsp?os_destination=https://elsewhere.example/x");

            HttpResponse<String> r = browser.post("/plugins/servlet/samlsso", Map.of("SAMLResponse", response(a, a)));

            assertEquals(302, r.statusCode());
            assertEquals(IDP, r.headers().firstValue("Location").orElse(""));
            assertTrue(isMember(a, pair.enabled));
        }
    }

    @Test
    void filterReadsResponseWrappedInLines() throws Exception {
        try (SeatFixture pair = new SeatFixture("samlw", 2, 30)) {
            String a = SeatFixture.user("samlw_a", pair.disabled);
            // Inserts a newline after every 76 characters: a 200-character string becomes three
            // lines.
            String wrapped = response("x", a).replaceAll("(.{76})", "$1\n");

            assertEquals(302, new IumHost.Browser().post("/plugins/servlet/samlsso", Map.of("SAMLResponse", wrapped)).statusCode());
            assertTrue(isMember(a, pair.enabled));
        }
    }

    @Test
    void servletQueuesWhenFullThenGrants() throws Exception {
        // A pool of one seat, matching the "All 1 shared seats are in use" text asserted below.
        try (SeatFixture pair = new SeatFixture("samls", 1, 30)) {
            String a = SeatFixture.user("samls_a", pair.disabled);
            String b = SeatFixture.user("samls_b", pair.enabled);
            SeatFixture.lastLogin(b, 5);
            LicensedPluginLicenseManager.licensed = false; // the filter stands aside, the servlet acts alone
            IumHost.Browser browser = new IumHost.Browser();

            HttpResponse<String> r = browser.post("/plugins/servlet/ium-saml", Map.of("SAMLResponse", response("x", a)));
            assertEquals(200, r.statusCode());
            // b holds the only seat, so a gets the 200 page and stays out of the enabled group.
            assertTrue(r.body().contains("All 1 shared seats are in use"), r.body());
            assertFalse(isMember(a, pair.enabled));

            // Taking b out frees the seat; the same post then grants it to a and redirects to IDP.
            IumHost.setMember(b, pair.enabled, false);
            r = browser.post("/plugins/servlet/ium-saml", Map.of("SAMLResponse", response("x", a)));
            assertEquals(302, r.statusCode());
            assertEquals(IDP, r.headers().firstValue("Location").orElse(""));
            assertTrue(isMember(a, pair.enabled));
        }
    }
}
