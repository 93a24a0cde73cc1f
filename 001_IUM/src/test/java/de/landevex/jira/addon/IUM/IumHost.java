/*
 * Boots the plugin host once per JVM and gives tests ways to reach it: HTTP as a browser that
 * keeps cookies, REST calls with Basic authentication, SQL on the host database, and group
 * membership through the component accessor. start() is the gate the helpers pass through. The
 * first call boots the host on a free port, and later calls reuse it.
 */
package de.landevex.jira.addon.IUM;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.support.RootBeanDefinition;
import standin.host.HostDatabase;
import standin.host.RequestScope;
import standin.runner.HostRunner;

/**
 * The plugin as the host runner loads it, started once for all tests on the test database (surefire sets
 * jira.db.url) with the demo data: admin, alice ... ivan (password = user name); IUM_Enabled / IUM_Disabled
 * configured; grace and heidi parked. The host's UPM licence manager is replaced by
 * {@link LicensedPluginLicenseManager}, so the tests run behind the licence check.
 */
public final class IumHost {

    public static final String CONTEXT = "/jira";
    /**
     * Null until the first start(); it is static, so every test class in the JVM shares one host.
     */
    private static HostRunner.Running running;
    private static int port;

    private IumHost() {
    }

    /**
     * Synchronized so that two tests starting at once cannot boot two hosts.
     */
    public static synchronized HostRunner.Running start() throws Exception {
        if (running == null) {
            // Binding port 0 makes the OS pick a free port, and the socket is closed again so the
            // host can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The callback registers LicensedPluginLicenseManager under the host licence manager's
            // bean name, so that bean is built from the test class.
            running = HostRunner.start(new String[] {"--port", String.valueOf(port), "--demo"},
                    host -> host.registerBeanDefinition("standin.host.license.HostPluginLicenseManager",
                            new RootBeanDefinition(LicensedPluginLicenseManager.class)));
        }
        return running;
    }

    /** A bean of the plugin's context. */
    public static <T> T bean(Class<T> type) throws Exception {
        // Looks in the plugin's own context, not the host's; PluginStartTest reaches the host's
        // context through host.getBean.
        return start().plugin.getBean(type);
    }

    /**
     * Does not start the host; before start() the port is 0 and the URL reaches nothing.
     */
    public static String url(String path) {
        return "http://localhost:" + port + CONTEXT + path;
    }

    /** A browser: keeps its cookies (session), logs in through /login.jsp. */
    public static final class Browser {
        /**
         * Each Browser has its own CookieManager, so the session cookie set at login goes only
         * with this browser's later calls.
         */
        public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public Browser login(String user) throws Exception {
            HttpResponse<String> r = post("/login.jsp", Map.of("os_username", user, "os_password", user));
            // The client keeps the default policy of not following redirects, so a redirect after
            // login counts as success; only a status of 400 or more throws.
            if (r.statusCode() >= 400) {
                throw new IllegalStateException("login of " + user + " failed: " + r.statusCode());
            }
            return this;
        }

        public HttpResponse<String> get(String path) throws Exception {
            start();
            // Calls start() first, so url() has the real port.
            return client.send(HttpRequest.newBuilder(URI.create(url(path))).GET().build(), HttpResponse.BodyHandlers.ofString());
        }

        public HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
            start();
            // Keys and values are URL-encoded as UTF-8 and joined with &, e.g. {os_username=a b}
            // gives os_username=a+b.
            String body = form.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            return client.send(HttpRequest.newBuilder(URI.create(url(path)))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        }
    }

    /** A REST call as the user (HTTP Basic; password = user name), or anonymous when user is null. */
    public static HttpResponse<String> rest(String method, String path, String user, String json) throws Exception {
        start();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json").header("Accept", "application/json");
        if (user != null) {
            // The credentials are user:user in Base64, e.g. admin gives YWRtaW46YWRtaW4=.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        // A new client without cookies is used for each call, so REST calls share no session with
        // any Browser.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Rows of a query on the host database. */
    public static List<Map<String, Object>> sql(String query, Object... params) throws Exception {
        try (Connection c = HostDatabase.get().getConnection(); PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                ps.setObject(i + 1, params[i]);
            }
            // execute() is false when the statement yields an update count (INSERT, UPDATE,
            // DELETE), which returns an empty list.
            if (!ps.execute()) {
                return List.of();
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // Keys are column labels in column order, so an alias in the query becomes the
                    // key.
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    public static boolean isMember(String userName, String groupName) throws Exception {
        start();
        RequestScope.clear();
        return ComponentAccessor.getGroupManager().isUserInGroup(userName, groupName);
    }

    public static void setMember(String userName, String groupName, boolean member) throws Exception {
        start();
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userName);
        // Membership changes only when it differs from the wanted state, so a repeated call does
        // nothing.
        if (member && !isMember(userName, groupName)) {
            ComponentAccessor.getUserUtil().addUserToGroup(ComponentAccessor.getGroupManager().getGroup(groupName), user);
        } else if (!member && isMember(userName, groupName)) {
            ComponentAccessor.getUserUtil().removeUserFromGroup(ComponentAccessor.getGroupManager().getGroup(groupName), user);
        }
        RequestScope.clear();
    }
}
