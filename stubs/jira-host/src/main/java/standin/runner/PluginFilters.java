// Stand-in for the host's filter chain: runs the plugin's servlet filters by location and weight, with the login in between.
package standin.runner;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import standin.host.PluginDescriptor;
import standin.host.RequestScope;
import standin.host.misc.HostXsrfTokens;

/**
 * One container filter on every path. For each request it clears the request state and binds the request for the
 * XSRF tokens, then runs the plugin's filters whose url-pattern and dispatcher fit (after-encoding, before-login,
 * the login, before-decoration, before-dispatch; by weight inside a location), then the container's servlet; and
 * clears the state again.
 */
final class PluginFilters implements Filter {

    static final String SESSION_USER = "standin.user";

    private static final class Mounted {
        final PluginDescriptor.WebModule module;
        final Filter filter;
        final List<Pattern> patterns = new ArrayList<>();

        Mounted(PluginDescriptor.WebModule module, Filter filter) {
            this.module = module;
            this.filter = filter;
            for (String p : module.urlPatterns) {
                StringBuilder regex = new StringBuilder();
                for (char c : p.toCharArray()) {
                    regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
                }
                patterns.add(Pattern.compile(regex.toString()));
            }
        }

        boolean matches(HttpServletRequest request, String path) {
            return module.dispatchers.contains(request.getDispatcherType().name())
                    && patterns.stream().anyMatch(p -> p.matcher(path).matches());
        }
    }

    private final List<Mounted> filters = new ArrayList<>();
    private final int loginIndex;
    private final Filter login;

    PluginFilters(List<PluginDescriptor.WebModule> modules, List<Filter> instances, Filter login) {
        for (int i = 0; i < modules.size(); i++) {
            filters.add(new Mounted(modules.get(i), instances.get(i)));
        }
        filters.sort(Comparator.comparingInt((Mounted m) -> PluginDescriptor.LOCATIONS.indexOf(m.module.location))
                .thenComparingInt(m -> m.module.weight));
        int index = 0;
        while (index < filters.size() && PluginDescriptor.LOCATIONS.indexOf(filters.get(index).module.location) <= 1) {
            index++;
        }
        this.loginIndex = index;
        this.login = login;
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        ServletContext context = config.getServletContext();
        for (Mounted m : filters) {
            // Each plugin filter gets the container's own ServletContext here, whereas the
            // Atlassian plugin framework hands a module's filters a per-plugin wrapper of the
            // context with attributes of its own.
            m.filter.init(new FilterConfig() {
                public String getFilterName() {
                    return m.module.key;
                }

                public ServletContext getServletContext() {
                    return context;
                }

                public String getInitParameter(String name) {
                    return m.module.initParams.get(name);
                }

                public Enumeration<String> getInitParameterNames() {
                    return Collections.enumeration(m.module.initParams.keySet());
                }
            });
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain container)
            throws IOException, ServletException {
        HttpServletRequest http = (HttpServletRequest) request;
        String path = http.getRequestURI().substring(http.getContextPath().length());
        List<Filter> chain = new ArrayList<>();
        for (int i = 0; i <= filters.size(); i++) {
            if (i == loginIndex) {
                chain.add(login);
            }
            if (i < filters.size() && filters.get(i).matches(http, path)) {
                chain.add(filters.get(i).filter);
            }
        }
        boolean outermost = http.getDispatcherType() == javax.servlet.DispatcherType.REQUEST;
        if (outermost) {
            RequestScope.clear();
            HostXsrfTokens.setCurrentRequest(http);
        }
        try {
            new FilterChain() {
                private int next;

                @Override
                public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
                    if (next < chain.size()) {
                        chain.get(next++).doFilter(req, res, this);
                    } else {
                        container.doFilter(req, res);
                    }
                }
            }.doFilter(request, response);
        } finally {
            if (outermost) {
                RequestScope.clear();
            }
        }
    }

    @Override
    public void destroy() {
        filters.forEach(m -> m.filter.destroy());
    }

    /**
     * The host's login step: the user of the session, or of HTTP Basic credentials that pass the login's
     * authorisation, becomes the request's user.
     */
    static final class Login implements Filter {

        private final JiraAuthenticationContext authenticationContext;
        private final UserManager userManager;
        private final com.atlassian.sal.api.user.UserManager salUserManager;
        private final BiPredicate<ApplicationUser, HttpServletRequest> authorised;

        Login(JiraAuthenticationContext authenticationContext, UserManager userManager,
              com.atlassian.sal.api.user.UserManager salUserManager, BiPredicate<ApplicationUser, HttpServletRequest> authorised) {
            this.authenticationContext = authenticationContext;
            this.userManager = userManager;
            this.salUserManager = salUserManager;
            this.authorised = authorised;
        }

        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest http = (HttpServletRequest) request;
            // as Jira's login filter, which reads os_username, os_password and os_authType: a form body becomes the
            // request's parameters before any plugin resource reads the request
            http.getParameterMap();
            String name = null;
            String header = http.getHeader("Authorization");
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon < 0 || !salUserManager.authenticate(pair.substring(0, colon), pair.substring(colon + 1))) {
                    // A failed Basic login gets only the 401 and its challenge here; Jira also
                    // marks such a response with the X-Seraph-LoginReason header, set to
                    // AUTHENTICATED_FAILED.
                    HttpServletResponse res = (HttpServletResponse) response;
                    res.setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
                    res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                name = pair.substring(0, colon);
                if (!authorised.test(userManager.getUserByName(name), http)) {
                    // Jira goes on without a user: the login was not authorised
                    ((HttpServletResponse) response).setHeader("X-Seraph-LoginReason", "AUTHORISATION_FAILED");
                    name = null;
                }
            } else {
                HttpSession session = http.getSession(false);
                if (session != null) {
                    name = (String) session.getAttribute(SESSION_USER);
                }
            }
            ApplicationUser user = name == null ? null : userManager.getUserByName(name);
            if (user == null) {
                chain.doFilter(request, response);
                return;
            }
            authenticationContext.setLoggedInUser(user);
            String userName = user.getName();
            chain.doFilter(new HttpServletRequestWrapper(http) {
                @Override
                public String getRemoteUser() {
                    return userName;
                }

                @Override
                public Principal getUserPrincipal() {
                    return () -> userName;
                }
            }, response);
        }

        @Override
        public void destroy() {
        }
    }
}
