// Stand-in for the Jira host program (javax): loads one plugin from the classpath and serves it on Jetty, or hands
// incoming mail to it.
package standin.runner;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.security.auth.Authorisation;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import standin.host.HostDatabase;
import standin.host.PluginDescriptor;
import standin.host.i18n.I18nBundles;
import standin.runner.common.HostContexts;

/**
 * Starts the host: the database (with {@code --demo}: the demo data), the host components (Spring beans, then
 * ComponentAccessor), the plugin read from its atlassian-plugin.xml (i18n, AO entities and upgrade tasks, its
 * package scanned as the Spring Scanner would), and Jetty under the context path /jira with the plugin's servlets,
 * filters, REST module and web resources, the login page and logout.
 * <p>
 * Arguments / settings: {@code --port N} (jira.port, 2990), {@code --package P} (jira.plugin.package, default the
 * plugin key without its last part), {@code --demo} (jira.demo). {@code --mail FILE.eml [FILE.eml ...]} with
 * {@code --mail-params "project=SW, ..."}: no web server; hands the mails in order to the plugin's message handler
 * ({@link MailRunner}), prints what became of each and exits.
 */
public final class HostRunner {

    private static final Logger LOG = LoggerFactory.getLogger(HostRunner.class);
    private static final String CONTEXT_PATH = "/jira";
    /** Jersey warns that each registered resource instance is no provider; held strongly, so the level stays. */
    private static final java.util.logging.Logger JERSEY_PROVIDERS =
            java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        List<String> hostArgs = new ArrayList<>();
        List<String> mails = new ArrayList<>();
        String mailParams = "";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--mail")) {
                while (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                    mails.add(args[++i]);
                }
            } else if (args[i].equals("--mail-params")) {
                mailParams = args[++i];
            } else {
                hostArgs.add(args[i]);
            }
        }
        // Jira takes incoming mail from configured mail servers on a schedule; this stub reads no
        // mail server and handles only the files named after --mail, each once.
        if (!mails.isEmpty()) {
            try (Running running = start(hostArgs.toArray(new String[0]), host -> { }, false)) {
                MailRunner mailRunner = new MailRunner(running, mailParams);
                for (String mail : mails) {
                    System.out.println(mail + ": " + mailRunner.handle(MailRunner.read(mail)));
                }
            }
            System.exit(0);
        }
        Running running = start(args, host -> { });
        Runtime.getRuntime().addShutdownHook(new Thread(running::close));
        running.server.join();
    }

    /** The started host: its web server (none for mail), the host's and the plugin's contexts, the plugin's descriptor. */
    public static final class Running implements AutoCloseable {
        public final Server server;
        public final AnnotationConfigApplicationContext host;
        public final AnnotationConfigApplicationContext plugin;
        public final PluginDescriptor descriptor;

        private Running(Server server, AnnotationConfigApplicationContext host, AnnotationConfigApplicationContext plugin,
                        PluginDescriptor descriptor) {
            this.server = server;
            this.host = host;
            this.plugin = plugin;
            this.descriptor = descriptor;
        }

        @Override
        public void close() {
            try {
                if (server != null) {
                    server.stop();
                }
            } catch (Exception e) {
                LOG.warn("stopping Jetty: {}", e.getMessage());
            }
            plugin.close();
            host.close();
        }
    }

    /**
     * Starts the host with the plugin on the classpath. {@code hostBeans} may register bean definitions in the host
     * context before it is refreshed (one under the name of a host component replaces it).
     */
    public static Running start(String[] args, Consumer<AnnotationConfigApplicationContext> hostBeans) throws Exception {
        return start(args, hostBeans, true);
    }

    private static Running start(String[] args, Consumer<AnnotationConfigApplicationContext> hostBeans, boolean web) throws Exception {
        int port = Integer.parseInt(HostDatabase.setting("jira.port", "2990"));
        String pluginPackage = HostDatabase.setting("jira.plugin.package", null);
        boolean demo = Boolean.parseBoolean(HostDatabase.setting("jira.demo", "false"));
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--package": pluginPackage = args[++i]; break;
                case "--demo": demo = true; break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]
                        + " (--port N, --package P, --demo, --mail FILE.eml ..., --mail-params P)");
            }
        }
        if (System.getProperty("jira.baseurl") == null && System.getenv("JIRA_BASEURL") == null) {
            System.setProperty("jira.baseurl", "http://localhost:" + port + CONTEXT_PATH);
        }
        // Unlike Jira, which installs each plugin as an OSGi bundle with its own class loader, the
        // host and the plugin contexts here are built on this one context class loader, so they
        // share it.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        JERSEY_PROVIDERS.setLevel(java.util.logging.Level.SEVERE);

        HostDatabase database = HostDatabase.get();
        if (demo) {
            database.runScript("standin/demo-data.sql");
        }
        AnnotationConfigApplicationContext host = HostContexts.hostContext(loader, hostBeans);

        PluginDescriptor descriptor = PluginDescriptor.read(loader, "atlassian-plugin.xml");
        if (pluginPackage == null) {
            pluginPackage = descriptor.key.substring(0, descriptor.key.lastIndexOf('.'));
        }
        descriptor.i18n.forEach(baseName -> I18nBundles.register(loader, baseName));
        HostContexts.startActiveObjects(host, descriptor, loader);
        AnnotationConfigApplicationContext plugin = HostContexts.pluginContext(host, loader, pluginPackage);
        if (!web) {
            return new Running(null, host, plugin, descriptor);
        }

        Server server = new Server(port);
        server.setHandler(webContext(descriptor, host, plugin, loader, pluginPackage));
        server.start();
        String base = "http://localhost:" + port + CONTEXT_PATH;
        StringBuilder urls = new StringBuilder("\nPlugin " + descriptor.key + " is up.\n  login:   " + base + "/login.jsp\n");
        for (PluginDescriptor.Rest rest : descriptor.rests) {
            urls.append("  REST:    ").append(base).append("/rest").append(rest.path).append("/latest/\n");
        }
        for (PluginDescriptor.WebModule servlet : descriptor.servlets) {
            servlet.urlPatterns.forEach(p -> urls.append("  servlet: ").append(base).append("/plugins/servlet").append(p).append('\n'));
        }
        System.out.println(urls);
        return new Running(server, host, plugin, descriptor);
    }

    private static ServletContextHandler webContext(PluginDescriptor descriptor, AnnotationConfigApplicationContext host,
                                                    AnnotationConfigApplicationContext plugin, ClassLoader loader,
                                                    String pluginPackage) throws ClassNotFoundException {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(CONTEXT_PATH);
        context.setClassLoader(loader);

        List<Filter> filters = new ArrayList<>();
        for (PluginDescriptor.WebModule module : descriptor.filters) {
            filters.add((Filter) HostContexts.instance(plugin, Class.forName(module.className, true, loader)));
        }
        LoginServlet loginServlet = new LoginServlet(host.getBean(com.atlassian.sal.api.user.UserManager.class),
                host.getBean(UserManager.class), host.getBean(ApplicationRoleManager.class),
                () -> plugin.getBeansOfType(Authorisation.class).values(), host.getBean(EventPublisher.class));
        Filter login = new PluginFilters.Login(host.getBean(JiraAuthenticationContext.class), host.getBean(UserManager.class),
                host.getBean(com.atlassian.sal.api.user.UserManager.class), loginServlet::authorised);
        context.addFilter(new FilterHolder(new PluginFilters(descriptor.filters, filters, login)), "/*",
                EnumSet.allOf(DispatcherType.class));

        for (PluginDescriptor.WebModule module : descriptor.servlets) {
            ServletHolder holder = new ServletHolder(module.key, (Servlet) HostContexts.instance(plugin, Class.forName(module.className, true, loader)));
            holder.setInitParameters(module.initParams);
            for (String pattern : module.urlPatterns) {
                context.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }

        for (PluginDescriptor.Rest rest : descriptor.rests) {
            ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class).register(new RestAccess()).register(new RestAccess.JsonByDefault())
                    .property(ServerProperties.WADL_FEATURE_DISABLE, true);
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            Set<String> classes = new HashSet<>();
            for (String pkg : rest.packages.isEmpty() ? List.of(pluginPackage) : rest.packages) {
                scanner.findCandidateComponents(pkg).forEach(bd -> classes.add(bd.getBeanClassName()));
            }
            for (String name : classes) {
                resources.registerInstances(HostContexts.instance(plugin, Class.forName(name, true, loader)));
            }
            ServletHolder holder = new ServletHolder(rest.path.replace("/", "") + "-rest", new ServletContainer(resources));
            context.addServlet(holder, "/rest" + rest.path + "/" + rest.version + "/*");
            context.addServlet(holder, "/rest" + rest.path + "/latest/*");
        }

        ServletHolder loginPage = new ServletHolder("login", loginServlet);
        context.addServlet(loginPage, "/login.jsp");
        context.addServlet(loginPage, "/logout");
        // the SSO app's login start: sends the browser to the IdP with a fresh state
        context.addServlet(new ServletHolder("external-login", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // This stub always sends the browser to the same authorize address on the reserved
                // .invalid domain, which never resolves, and nothing here keeps the state it
                // sends, so a login started here never completes, unlike a real SSO login start.
                response.sendRedirect("https://idp.invalid/authorize?client_id=jira&state=" + java.util.UUID.randomUUID());
            }
        }), "/plugins/servlet/external-login");
        context.addServlet(new ServletHolder("servicedesk-agents", new ServiceDeskAgents(host.getBean(ApplicationRoleManager.class),
                host.getBean(com.atlassian.jira.security.groups.GroupManager.class))), "/rest/servicedesk/*");
        context.addServlet(new ServletHolder("web-resources", new WebResources(descriptor, loader)), "/download/resources/*");
        return context;
    }

    /** Serves /download/resources/&lt;pluginKey&gt;:&lt;web-resource key&gt;/&lt;resource name&gt; from the plugin's classpath. */
    private static final class WebResources extends HttpServlet {
        private final PluginDescriptor descriptor;
        private final ClassLoader loader;

        WebResources(PluginDescriptor descriptor, ClassLoader loader) {
            this.descriptor = descriptor;
            this.loader = loader;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
            String prefix = descriptor.key + ":";
            int slash = path.indexOf('/');
            PluginDescriptor.WebResource resource = !path.startsWith(prefix) || slash < 0 ? null
                    : descriptor.webResources.get(path.substring(prefix.length(), slash));
            String location = null;
            if (resource != null) {
                String name = path.substring(slash + 1);
                for (Map.Entry<String, String> download : resource.downloads.entrySet()) {
                    if (download.getKey().equals(name)) {
                        location = download.getValue();
                    } else if (download.getKey().endsWith("/") && name.startsWith(download.getKey())) {
                        location = download.getValue() + name.substring(download.getKey().length());
                    }
                }
            }
            try (InputStream in = location == null || location.contains("..") ? null : loader.getResourceAsStream(location.replaceFirst("^/", ""))) {
                if (in == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                String type = getServletContext().getMimeType(location);
                response.setContentType(type == null ? "application/octet-stream" : type);
                in.transferTo(response.getOutputStream());
            }
        }
    }
}
