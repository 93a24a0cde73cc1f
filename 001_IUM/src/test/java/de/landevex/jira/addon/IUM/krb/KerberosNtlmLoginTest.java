/*
 * Exercises the plugin's Kerberos and NTLM filters end to end: a user parked in a pair's disabled
 * group sends an Authorization header and must end up in the enabled group. For Kerberos, an
 * in-process SimpleKdcServer issues real tickets that the client side obtains through JAAS and
 * GSS-API in ticket(). For NTLM, the test builds type-3 messages by hand with ntlm() and also
 * checks NTLMDecoder on its own. The plugin's Kerberos settings are saved before and restored
 * after each test. failingPage mounts a throwing servlet so the tests can count how often a
 * request reaches it.
 */
package de.landevex.jira.addon.IUM.krb;

import static de.landevex.jira.addon.IUM.IumHost.isMember;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.SeatFixture;
import de.landevex.jira.addon.IUM.config.DAO;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Kerberos (IntelligentUserManagerKbrFilter, against a KDC on loopback) and NTLM (IntelligentUserManagerNtlmFilter) seat grant. */
class KerberosNtlmLoginTest {

    private static final String REALM = "IUM.TEST";
    /**
     * Holds the four Kerberos settings under fixed keys between save and restore.
     */
    private final Map<String, String> saved = new java.util.HashMap<>();

    @BeforeEach
    void save() throws Exception {
        // The host must be running before DAO can be read; as a BeforeEach this takes a fresh
        // snapshot for every test.
        IumHost.start();
        saved.put("account", DAO.getKbrComputerAccount());
        saved.put("password", DAO.getKbrComputerPassword());
        saved.put("realm", DAO.getKbrRealm());
        saved.put("kdc", DAO.getKbrKDC());
    }

    @AfterEach
    void restore() {
        DAO.updateKbrComputerAccount(saved.get("account"));
        DAO.updateKbrComputerPassword(saved.get("password"));
        DAO.updateKbrRealm(saved.get("realm"));
        DAO.updateKbrKDC(saved.get("kdc"));
    }

    private static HttpResponse<String> get(String authorization) throws Exception {
        return get("/secure/Dashboard.jspa", authorization);
    }

    /**
     * A new HttpClient per call keeps no cookies by default, so each request is judged by its
     * Authorization header alone.
     */
    private static HttpResponse<String> get(String path, String authorization) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(IumHost.url(path)))
                .header("Authorization", authorization).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Static so the anonymous servlet and the assertions share one counter; failingPage resets it
     * each time.
     */
    private static final AtomicInteger FAILING_CALLS = new AtomicInteger();

    /** A page that counts its calls and fails, as a servlet behind the filters may; its path. */
    private static synchronized String failingPage() throws Exception {
        // The method is synchronized and looks the servlet up by the name "failing", so the
        // servlet is added to the running server once and later calls only reset the counter.
        ServletContextHandler context = (ServletContextHandler) IumHost.start().server.getHandler();
        if (context.getServletHandler().getServlet("failing") == null) {
            context.getServletHandler().addServletWithMapping(new ServletHolder("failing", new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                    FAILING_CALLS.incrementAndGet();
                    throw new IllegalStateException("the page fails");
                }
            }), "/test/failing");
        }
        // Resetting here means the count read after a request belongs to that request alone.
        FAILING_CALLS.set(0);
        return "/test/failing";
    }

    @Test
    void kerberosTicketGrantsSeat() throws Exception {
        // the plugin's KDC setting is a host (java.security.krb5.kdc takes no port): the KDC listens on 127.0.0.1:88
        int port = 88;
        // The KDC gets a temporary work directory and listens on both TCP and UDP on the same
        // port.
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(Files.createTempDirectory("kdc").toFile());
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("127.0.0.1");
        kdc.setAllowTcp(true);
        kdc.setAllowUdp(true);
        kdc.setKdcTcpPort(port);
        kdc.setKdcUdpPort(port);
        kdc.init();
        kdc.start();
        try (SeatFixture pair = new SeatFixture("kbr", 2, 30)) {
            String a = SeatFixture.user("kbr_a", pair.disabled);
            // The service principal and its password match the computer-account settings stored in
            // DAO just below, so the filter can accept tickets issued for that service.
            kdc.createPrincipal("iumsvc@" + REALM, "svc-secret");
            kdc.createPrincipal(a + "@" + REALM, "a-secret");
            DAO.updateKbrComputerAccount("iumsvc");
            DAO.updateKbrComputerPassword("svc-secret");
            DAO.updateKbrRealm(REALM);
            DAO.updateKbrKDC("127.0.0.1");
            // These JDK properties point the Kerberos client used by ticket() at the test realm
            // and KDC.
            System.setProperty("java.security.krb5.realm", REALM);
            System.setProperty("java.security.krb5.kdc", "127.0.0.1");

            // The status only shows that the filter passed the request on to the page; the seat
            // grant itself is checked through the enabled-group membership.
            assertEquals(404, get("Negotiate " + ticket(a, "a-secret", "iumsvc")).statusCode());
            assertTrue(isMember(a, pair.enabled));

            // a page behind the filter that fails runs once
            assertEquals(500, get(failingPage(), "Negotiate " + ticket(a, "a-secret", "iumsvc")).statusCode());
            // One call shows the filter passed the request to the servlet once and did not repeat
            // it after the servlet threw.
            assertEquals(1, FAILING_CALLS.get());

            // a token the service cannot read: the request goes on unauthenticated
            assertEquals(404, get("Negotiate " + Base64.getEncoder().encodeToString("not a token".getBytes(StandardCharsets.UTF_8))).statusCode());
        } finally {
            // The KDC stops in finally, after try-with-resources has already closed the seat pair.
            kdc.stop();
        }
    }

    /** The client's Kerberos token (krb5 mechanism) for the service principal. */
    private static String ticket(String user, String password, String service) throws Exception {
        // A JAAS configuration built in code uses only Krb5LoginModule, with refreshKrb5Config so
        // the system properties set just before take effect and the ticket cache off so every call
        // logs in with the password.
        Configuration jaas = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("refreshKrb5Config", "true", "useTicketCache", "false"))};
            }
        };
        // KerberosPasswordCallback answers the login module's name and password prompts.
        LoginContext login = new LoginContext("client", null, new KerberosPasswordCallback(user, password), jaas);
        login.login();
        // Running inside Subject.doAs lets GSS use the credentials the login just obtained.
        byte[] token = Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            // The service name is built as service@REALM with NT_USER_NAME, matching the principal
            // created on the KDC.
            GSSName name = manager.createName(service + "@" + REALM, GSSName.NT_USER_NAME);
            GSSContext context = manager.createContext(name, new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
            // An empty input token produces the context's first token, which alone is sent to the
            // filter.
            return context.initSecContext(new byte[0], 0, 0);
        });
        return Base64.getEncoder().encodeToString(token);
    }

    /** An NTLM message: signature, type, six security buffers, flags, then the UTF-16LE strings. */
    static String ntlm(int type, String domain, String user, String workstation) {
        // The first two and the last buffer stay empty; domain, user and workstation fill buffers
        // three to five.
        byte[][] fields = {new byte[0], new byte[0], domain.getBytes(StandardCharsets.UTF_16LE),
                user.getBytes(StandardCharsets.UTF_16LE), workstation.getBytes(StandardCharsets.UTF_16LE), new byte[0]};
        // The header is 64 bytes: 8 for the signature, 4 for the type, 6 × 8 for the buffer
        // descriptors and 4 for the flags.
        ByteBuffer header = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        header.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(type);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] field : fields) {
            // Each descriptor holds length, the same value again and the offset from message
            // start; with domain "CORP" (8 bytes in UTF-16LE) at offset 64, the user starts at 72.
            header.putShort((short) field.length).putShort((short) field.length).putInt(64 + payload.size());
            payload.writeBytes(field);
        }
        // The flags word closes the header at exactly 64 bytes, where the payload starts.
        header.putInt(0x00088205);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.writeBytes(header.array());
        message.writeBytes(payload.toByteArray());
        // Header and payload go out together as Base64 behind the "NTLM " scheme word.
        return "NTLM " + Base64.getEncoder().encodeToString(message.toByteArray());
    }

    @Test
    void ntlmType3GrantsSeatToItsUser() throws Exception {
        try (SeatFixture pair = new SeatFixture("ntlm", 2, 30)) {
            String a = SeatFixture.user("ntlm_a", pair.disabled);
            DAO.updateKbrComputerAccount("iumsvc");
            DAO.updateKbrComputerPassword("x");
            DAO.updateKbrRealm(REALM);
            // The Kerberos settings are filled, but no KDC is started in this test; the seat must
            // come from the user named in the type-3 message.
            DAO.updateKbrKDC("localhost:1");

            assertEquals(404, get(ntlm(3, "CORP", a, "WS01")).statusCode());
            assertTrue(isMember(a, pair.enabled));

            // a page behind the filter that fails runs once
            assertEquals(500, get(failingPage(), ntlm(3, "CORP", a, "WS01")).statusCode());
            assertEquals(1, FAILING_CALLS.get());
        }
    }

    @Test
    void ntlmDecodingReadsType3AndRejectsOthers() {
        // A non-ASCII user name checks that the decoder reads the strings back as UTF-16LE.
        NTLMSecurityData data = NTLMDecoder.decodeAuthorizationHeader(ntlm(3, "CORP", "jürgen", "WS01"));
        assertEquals("CORP", data.getDomainName());
        assertEquals("jürgen", data.getUsername());
        assertEquals("WS01", data.getWorkstation());
        // A type-1 message, a wrong signature and a non-NTLM scheme are each rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> NTLMDecoder.decodeAuthorizationHeader(ntlm(1, "CORP", "x", "WS")));
        assertThrows(IllegalArgumentException.class, () -> NTLMDecoder.decodeAuthorizationHeader(
                "NTLM " + Base64.getEncoder().encodeToString("NOTNTLM\0\3\0\0\0".getBytes(StandardCharsets.US_ASCII))));
        assertThrows(IllegalArgumentException.class, () -> NTLMDecoder.decodeAuthorizationHeader("Negotiate abc"));
    }
}
