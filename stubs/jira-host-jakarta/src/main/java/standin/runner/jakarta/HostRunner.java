// Stand-in for the Jira host program (jakarta): loads one plugin from the classpath and serves it on Jetty, or runs
// one automation rule through it.
package standin.runner.jakarta;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.eclipse.jetty.server.Server;
import standin.host.HostDatabase;
import standin.host.PluginDescriptor;

/**
 * Arguments / settings: {@code --port N} (jira.port, 2991), {@code --package P} (jira.plugin.package, default the
 * plugin key without its last part), {@code --demo} (jira.demo: load standin/demo-data.sql), {@code --rule FILE}: no web
 * server; runs the rule with the automation stand-in, prints its audit log, waits {@code --wait S} seconds for the
 * scheduled jobs it left (default 0) and exits.
 */
public final class HostRunner {

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(HostDatabase.setting("jira.port", "2991"));
        String pluginPackage = HostDatabase.setting("jira.plugin.package", null);
        boolean demo = Boolean.parseBoolean(HostDatabase.setting("jira.demo", "false"));
        String rule = null;
        int wait = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--package": pluginPackage = args[++i]; break;
                case "--demo": demo = true; break;
                case "--rule": rule = args[++i]; break;
                case "--wait": wait = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]
                        + " (--port N, --package P, --demo, --rule FILE, --wait S)");
            }
        }
        if (System.getProperty("jira.baseurl") == null && System.getenv("JIRA_BASEURL") == null) {
            System.setProperty("jira.baseurl", "http://localhost:" + port + WebServer.CONTEXT_PATH);
        }
        PluginHost host = PluginHost.start(pluginPackage, demo);

        if (rule != null) {
            try (host) {
                RuleRunner.Result result = new RuleRunner(host).run(Files.readString(Path.of(rule), StandardCharsets.UTF_8));
                System.out.println(result);
                if (wait > 0) {
                    System.out.println("Waiting " + wait + " s for the scheduled jobs ...");
                    Thread.sleep(wait * 1000L);
                }
            }
            System.exit(0);
        }

        Server server = WebServer.start(host, port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception e) {
                System.err.println("stopping Jetty: " + e.getMessage());
            }
            host.close();
        }));
        String base = "http://localhost:" + WebServer.port(server) + WebServer.CONTEXT_PATH;
        StringBuilder urls = new StringBuilder("\nPlugin " + host.descriptor.key + " is up.\n  login:   " + base + "/login.jsp\n");
        for (PluginDescriptor.Rest rest : host.descriptor.rests) {
            urls.append("  REST:    ").append(base).append("/rest").append(rest.path).append("/").append(rest.version).append("/\n");
        }
        for (PluginDescriptor.WebModule servlet : host.descriptor.servlets) {
            servlet.urlPatterns.forEach(p -> urls.append("  servlet: ").append(base).append("/plugins/servlet").append(p).append('\n'));
        }
        System.out.println(urls);
        server.join();
    }
}
