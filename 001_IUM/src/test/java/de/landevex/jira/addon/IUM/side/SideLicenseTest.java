/*
 * Stores, shows and removes a side licence through the config page, the licence page and the
 * sideLicense REST resource. It uses a licence signed with a freshly generated RSA key, which the
 * tests expect never to verify. The checks cover both the value held in the DAO and the text the
 * pages render. After each test the licence flag is set back to true, the stored side licence is
 * cleared and ConditionEvaluatorImpl.setSideLicense() is called.
 */
package de.landevex.jira.addon.IUM.side;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import de.landevex.jira.addon.IUM.AdminPages;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.IumHost.Browser;
import de.landevex.jira.addon.IUM.LicensedPluginLicenseManager;
import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.host.license.HostPluginLicenseEventRegistry;

/** The side licence entered, shown and removed; a tampered one never licenses the app. */
class SideLicenseTest {

    /**
     * The config servlet; the page parameter picks the tab.
     */
    private static final String CONFIG = "/plugins/servlet/ium-config";

    @AfterEach
    void noSideLicence() {
        LicensedPluginLicenseManager.licensed = true;
        // An empty string means no side licence, as the removal checks assert.
        DAO.updateSideLicense("");
        ConditionEvaluatorImpl.setSideLicense();
    }

    /** A side licence for 1000 users till 2099 in the right form, signed with a key that is not the vendor's. */
    private static String tamperedLicence() throws Exception {
        String json = "{\"sid\":\"\",\"appKey\":\"de.landevex.jira.addon.IUM.IntelligentUserManager\","
                + "\"dueDate\":\"Dec 31, 2099 11:00:00 PM\",\"users\":1000,\"SSN\":\"SEN-1\",\"customer\":\"SideLicenseTest\"}";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 512-bit key pair is made on each call; the small size only keeps generation fast.
        generator.initialize(512);
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(generator.generateKeyPair().getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        // The layout is Base64 JSON, then "$$", then the Base64 signature over the same UTF-8
        // bytes.
        return b64.encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "$$" + b64.encodeToString(signature.sign());
    }

    @Test
    void sideLicenceIsEnteredShownAndRemoved() throws Exception {
        String licence = tamperedLicence();
        Browser admin = new Browser().login("admin");
        // The form post must carry the atl_token read from the sl page beforehand.
        String token = AdminPages.token(admin, CONFIG + "?page=sl");
        HttpResponse<String> saved = admin.post(CONFIG, Map.of("atl_token", token, "page", "sl", "sideLicense", licence));
        assertTrue(saved.body().contains("ium-success"), saved.body());
        assertEquals(licence, DAO.getSideLicense());

        String shown = admin.get("/plugins/servlet/ium-license").body();
        assertTrue(shown.contains("test licence") && shown.contains(licence), shown);
        HttpResponse<String> info = IumHost.rest("GET", "/rest/IUM/latest/licenseInfo", "admin", null);
        assertEquals(200, info.statusCode());
        // Despite the stored licence, licenseInfo reports LICENSE_MISSING because the signature
        // does not verify.
        assertTrue(info.body().contains("LICENSE_MISSING"), info.body());

        // DELETE answers 204 with no body and empties the stored value.
        assertEquals(204, IumHost.rest("DELETE", "/rest/IUM/latest/sideLicense", "admin", null).statusCode());
        assertEquals("", DAO.getSideLicense());
        assertTrue(admin.get("/plugins/servlet/ium-license").body().contains("No side licence is stored"));

        // The same resource also takes a form-encoded POST body.
        assertEquals(200, admin.post("/rest/IUM/latest/sideLicense", Map.of("sideLicense", licence)).statusCode(), "a form body");
        assertEquals(licence, DAO.getSideLicense());
        // an app licence added in UPM replaces the side licence
        IumHost.start().host.getBean(HostPluginLicenseEventRegistry.class).publish(new PluginLicenseAddedEvent());
        assertEquals("", DAO.getSideLicense());

        LicensedPluginLicenseManager.licensed = false;
        assertTrue(admin.get("/plugins/servlet/ium-license").body().contains("No app licence is installed"));
    }

    @Test
    void tamperedSideLicenceDoesNotLicense() throws Exception {
        String licence = tamperedLicence();
        LicensedPluginLicenseManager.licensed = false;
        // The licence goes in the query string, URL-encoded because Base64 uses "+", "/" and "=",
        // and the separator is "$$".
        assertEquals(200, IumHost.rest("POST", "/rest/IUM/latest/sideLicense?sideLicense="
                + URLEncoder.encode(licence, StandardCharsets.UTF_8), "admin", null).statusCode());
        assertEquals(licence, DAO.getSideLicense());
        // Neither the verifier nor the evaluator yields a licence for the tampered string.
        assertNull(VerifyMessage.checkSideLicenses(licence));
        assertNull(ConditionEvaluatorImpl.getSideLicense());

        String page = new Browser().login("admin").get(CONFIG + "?page=group").body();
        assertTrue(page.contains("no valid licence") && page.contains("Show the stored side licence"), page);
        assertTrue(IumHost.rest("GET", "/rest/IUM/latest/sideLicense", "admin", null).body().contains("LICENSE_MISSING"));
    }
}
