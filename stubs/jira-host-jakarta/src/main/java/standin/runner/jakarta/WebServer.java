// Stand-in for the Jira host's web tier (jakarta): Jetty with the plugin's servlets, REST module and web resources,
// the login page, the login step and the page decoration that writes the required web resources into a page.
package standin.runner.jakarta;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Path;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import standin.host.PluginDescriptor;
import standin.host.RequestScope;

/**
 * Under the context path /jira: each servlet module at /plugins/servlet/&lt;url-pattern&gt;, the REST module at
 * /rest/&lt;path&gt;/&lt;version&gt; and /rest/&lt;path&gt;/latest (its @Path classes taken from the plugin context), the web
 * resources at /download/resources/&lt;plugin key&gt;:&lt;module key&gt;/&lt;name&gt;, /login.jsp and /logout.
 */
public final class WebServer {

    public static final String CONTEXT_PATH = "/jira";
    static final String SESSION_USER = "standin.user";

    private WebServer() {
    }

    /** Starts Jetty on the port (0: a free one); the server's URI says which. */
    public static Server start(PluginHost host, int port) throws Exception {
        Server server = new Server(port);
        server.setHandler(webContext(host));
        server.start();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private static ServletContextHandler webContext(PluginHost host) throws ClassNotFoundException {
        PluginDescriptor descriptor = host.descriptor;
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(CONTEXT_PATH);
        context.setClassLoader(host.loader);
        // Only the login filter is installed here; the plugin's servlet-filter modules from its
        // descriptor are never added, unlike Jira, which runs them around the matching requests.
        context.addFilter(new FilterHolder(new Login(host)), "/*", EnumSet.of(DispatcherType.REQUEST));

        for (PluginDescriptor.WebModule module : descriptor.servlets) {
            ServletHolder holder = new ServletHolder(module.key, (HttpServlet) host.instance(module.className));
            holder.setInitParameters(module.initParams);
            for (String pattern : module.urlPatterns) {
                context.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }

        for (PluginDescriptor.Rest rest : descriptor.rests) {
            ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class);
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            Set<String> classes = new HashSet<>();
            for (String pkg : rest.packages) {
                scanner.findCandidateComponents(pkg).forEach(bd -> classes.add(bd.getBeanClassName()));
            }
            for (String name : classes) {
                resources.registerInstances(host.instance(name));
            }
            ServletHolder holder = new ServletHolder(rest.path.replace("/", "") + "-rest", new ServletContainer(resources));
            context.addServlet(holder, "/rest" + rest.path + "/" + rest.version + "/*");
            context.addServlet(holder, "/rest" + rest.path + "/latest/*");
        }

        ServletHolder loginPage = new ServletHolder("login", new LoginServlet(host.getBean(com.atlassian.sal.api.user.UserManager.class)));
        context.addServlet(loginPage, "/login.jsp");
        context.addServlet(loginPage, "/logout");
        context.addServlet(new ServletHolder("web-resources", new WebResources(descriptor, host.loader)), "/download/resources/*");
        return context;
    }

    /**
     * Around each request: clears the request state, makes the user of the session (or of HTTP Basic credentials) the
     * logged-in user, and writes the web resources a plugin page required into its head, as the host's page decorator
     * does.
     */
    private static final class Login implements Filter {
        private final JiraAuthenticationContext authenticationContext;
        private final UserManager userManager;
        private final com.atlassian.sal.api.user.UserManager salUserManager;
        private final PageBuilderService pageBuilderService;

        Login(PluginHost host) {
            authenticationContext = host.getBean(JiraAuthenticationContext.class);
            userManager = host.getBean(UserManager.class);
            salUserManager = host.getBean(com.atlassian.sal.api.user.UserManager.class);
            pageBuilderService = host.getBean(PageBuilderService.class);
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest http = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;
            RequestScope.clear();
            try {
                String name = null;
                String header = http.getHeader("Authorization");
                if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                    String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                    int colon = pair.indexOf(':');
                    if (colon < 0 || !salUserManager.authenticate(pair.substring(0, colon), pair.substring(colon + 1))) {
                        res.setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
                        res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                    name = pair.substring(0, colon);
                } else {
                    HttpSession session = http.getSession(false);
                    if (session != null) {
                        name = (String) session.getAttribute(SESSION_USER);
                    }
                }
                ApplicationUser user = name == null ? null : userManager.getUserByName(name);
                if (user != null) {
                    authenticationContext.setLoggedInUser(user);
                }
                if (!http.getRequestURI().startsWith(http.getContextPath() + "/plugins/servlet/")) {
                    chain.doFilter(request, response);
                    return;
                }
                Page page = new Page(res);
                chain.doFilter(request, page);
                page.decorate(pageBuilderService);
            } finally {
                RequestScope.clear();
            }
        }
    }

    /** A plugin page's response: what it writes as text is kept until the required web resources are put in its head. */
    private static final class Page extends HttpServletResponseWrapper {
        private StringWriter text;
        private PrintWriter writer;

        Page(HttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() {
            if (writer == null) {
                text = new StringWriter();
                writer = new PrintWriter(text);
            }
            return writer;
        }

        void decorate(PageBuilderService pageBuilderService) throws IOException {
            if (writer == null) {
                return;
            }
            writer.flush();
            String html = text.toString();
            String contentType = getContentType();
            if (contentType != null && contentType.startsWith("text/html")) {
                StringWriter tags = new StringWriter();
                pageBuilderService.assembler().assembled().drainIncludedResources().writeHtmlTags(tags, UrlMode.RELATIVE);
                int head = html.indexOf("</head>");
                html = head < 0 ? tags + html : html.substring(0, head) + tags + html.substring(head);
            }
            if (getStatus() < HttpServletResponse.SC_BAD_REQUEST) {
                getResponse().getWriter().write(html);
            }
        }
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
                for (Map.Entry<String, String> download : resource.downloads.entrySet()) {
                    // Only an exact match of the resource name is served in this stub, so a
                    // download declared as a directory (a name ending in "/") gives 404 for the
                    // files under it, unlike the host, which serves them.
                    if (download.getKey().equals(path.substring(slash + 1))) {
                        location = download.getValue();
                    }
                }
            }
            try (InputStream in = location == null ? null : loader.getResourceAsStream(location.replaceFirst("^/", ""))) {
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
