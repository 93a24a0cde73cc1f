package de.landevex.jira.addon.automation;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;

import standin.host.RequestScope;
import standin.runner.jakarta.PluginHost;
import standin.runner.jakarta.RuleRunner;
import standin.runner.jakarta.WebServer;

/**
 * The plugin as the host runner loads it, started once for all tests on the test database with the demo data
 * (admin, alice ... ivan; IUM_Disabled holds grace and heidi), its web server on a free port.
 */
public final class TestHost {

    private static PluginHost host;
    private static Server server;

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    private TestHost() {
    }

    public static synchronized PluginHost host() throws Exception {
        if (host == null) {
            host = PluginHost.start(null, true);
            server = WebServer.start(host, 0);
        }
        return host;
    }

    /** Runs a rule (JSON with ' for ") through the automation stand-in. */
    public static RuleRunner.Result rule(String json) throws Exception {
        return new RuleRunner(host()).run(json.replace('\'', '"'));
    }

    public static boolean isMember(String userName, String groupName) {
        RequestScope.clear();
        return ComponentAccessor.getGroupManager().isUserInGroup(userName, groupName);
    }

    public static void setMember(String userName, String groupName, boolean member) throws Exception {
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userName);
        if (member) {
            ComponentAccessor.getUserUtil().addUserToGroup(ComponentAccessor.getGroupManager().getGroup(groupName), user);
        } else {
            ComponentAccessor.getUserUtil().removeUserFromGroup(ComponentAccessor.getGroupManager().getGroup(groupName), user);
        }
        RequestScope.clear();
    }

    /** A request to a path below /jira, as the user (HTTP Basic; password = user name) or anonymous (null). */
    public static HttpResponse<String> http(String method, String path, String user, String body) throws Exception {
        host();
        HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://localhost:" + WebServer.port(server) + WebServer.CONTEXT_PATH + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (user != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }
}
