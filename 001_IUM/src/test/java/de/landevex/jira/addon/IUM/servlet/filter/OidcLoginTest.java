/*
 * Drives the OIDC login start and callback through the running host over HTTP, then checks
 * server-side state directly: the pending state kept in the HTTP session, and the
 * INCLUDE_CUSTOMER_LOGINS column of IdP config rows read by SQL. Each test saves the IdP config
 * selected in the DAO before changing it and puts it back in its finally block. The callback test
 * also deletes the two rows it inserts.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.config.DAO;
import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Map;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

/**
 * The OIDC login start (IntelligentUserManagerOIDCInitFilter) keeps the state of the IdP redirect in the session;
 * the callback (IntelligentUserManagerOIDCFilter) switches on customer logins of the configured IdP.
 */
class OidcLoginTest {

    @Test
    void loginStartKeepsTheStateOfTheRedirect() throws Exception {
        IumHost.start();
        String idpConfig = DAO.getIdpConfig();
        try {
            // Selects config "1" for the login start; the earlier value is restored in finally.
            DAO.updateIdpConfig("1");
            IumHost.Browser browser = new IumHost.Browser();
            HttpResponse<String> r = browser.get("/plugins/servlet/external-login");

            // Falls back to an empty string, so a missing header fails the startsWith check below,
            // with the header text in its message.
            String location = r.headers().firstValue("Location").orElse("");
            assertEquals(302, r.statusCode());
            assertTrue(location.startsWith("https://idp.invalid/authorize?"), location);
            // Takes the JSESSIONID value from the Cookie header the client would send to the host
            // root; the regex stops at a semicolon or a dot, so any suffix after a dot is dropped.
            String session = browser.client.cookieHandler().orElseThrow().get(URI.create(IumHost.url("/")), Map.of())
                    .get("Cookie").get(0).replaceAll(".*JSESSIONID=([^;.]+).*", "$1");
            // start() is used again only to reach the server; the cast assumes its root handler is
            // a ServletContextHandler.
            SessionHandler sessions = ((ServletContextHandler) IumHost.start().server.getHandler()).getSessionHandler();
            // Assumes state is the last query parameter: a Location ending in "&state=abc" must
            // match a session attribute of "abc".
            assertEquals(location.substring(location.indexOf("state=") + 6),
                    sessions.getSession(session).getAttribute(IntelligentUserManagerOIDCInitFilter.SESSION_ATTR_PENDING_STATE));
        } finally {
            DAO.updateIdpConfig(idpConfig);
        }
    }

    /**
     * get(0) throws if no row has this ID.
     */
    private static Object includeCustomerLogins(Object id) throws Exception {
        return IumHost.sql("SELECT \"INCLUDE_CUSTOMER_LOGINS\" AS v FROM \"AO_ED669C_IDP_CONFIG\" WHERE \"ID\" = ?", id).get(0).get("v");
    }

    @Test
    void callbackSwitchesOnCustomerLoginsOfTheConfiguredIdpOnly() throws Exception {
        IumHost.start();
        String idpConfig = DAO.getIdpConfig();
        // Two OIDC rows are inserted so the test can show that only the selected one changes;
        // RETURNING yields the generated IDs used below.
        Object configured = IumHost.sql("INSERT INTO \"AO_ED669C_IDP_CONFIG\" (\"NAME\", \"ISSUER\", \"SSO_TYPE\") VALUES"
                + " ('oidc-test-a', 'https://a.example.test', 'OIDC') RETURNING \"ID\"").get(0).get("ID");
        Object other = IumHost.sql("INSERT INTO \"AO_ED669C_IDP_CONFIG\" (\"NAME\", \"ISSUER\", \"SSO_TYPE\") VALUES"
                + " ('oidc-test-b', 'https://b.example.test', 'OIDC') RETURNING \"ID\"").get(0).get("ID");
        try {
            DAO.updateIdpConfig(String.valueOf(configured));
            IumHost.Browser browser = new IumHost.Browser();

            // The rows leave INCLUDE_CUSTOMER_LOGINS to the column default, and a callback without
            // a code must leave it false.
            browser.get("/plugins/servlet/oidc/callback?state=s1");
            assertEquals(false, includeCustomerLogins(configured), "no code: nothing done");

            browser.get("/plugins/servlet/oidc/callback?code=c1&state=s1");
            assertEquals(true, includeCustomerLogins(configured));
            assertEquals(false, includeCustomerLogins(other));
        } finally {
            DAO.updateIdpConfig(idpConfig);
            // Runs after the DAO selection is restored, removing both inserted rows.
            IumHost.sql("DELETE FROM \"AO_ED669C_IDP_CONFIG\" WHERE \"ID\" IN (?, ?)", configured, other);
        }
    }
}
