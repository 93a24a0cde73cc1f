// Stand-in for the host's login page (/login.jsp) and logout (/logout): form login into the HTTP session.
package standin.runner;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.event.user.LogoutEvent;
import com.atlassian.jira.security.auth.Authorisation;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;
import java.io.IOException;
import java.util.Collection;
import java.util.function.Supplier;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.commons.lang3.StringEscapeUtils;

final class LoginServlet extends HttpServlet {

    private final UserManager userManager;
    private final com.atlassian.jira.user.util.UserManager users;
    private final ApplicationRoleManager roles;
    private final Supplier<Collection<Authorisation>> authorisations;
    private final EventPublisher events;

    /**
     * A user without application access may log in only when an {@link Authorisation} of the plugin grants it; a
     * logout publishes a {@link LogoutEvent}.
     */
    LoginServlet(UserManager userManager, com.atlassian.jira.user.util.UserManager users, ApplicationRoleManager roles,
                 Supplier<Collection<Authorisation>> authorisations, EventPublisher events) {
        this.userManager = userManager;
        this.users = users;
        this.roles = roles;
        this.authorisations = authorisations;
        this.events = events;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getServletPath().equals("/logout")) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                Object name = session.getAttribute(PluginFilters.SESSION_USER);
                session.invalidate();
                ApplicationUser user = name == null ? null : users.getUserByName(name.toString());
                if (user != null) {
                    events.publish(new LogoutEvent(user));
                }
            }
            response.sendRedirect(request.getContextPath() + "/login.jsp");
            return;
        }
        page(request, response, null);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getParameter("os_username");
        // Failed attempts are not counted here, so no CAPTCHA is ever asked for, unlike Jira,
        // which requires one after a set number of failed logins.
        if (name == null || !userManager.authenticate(name, request.getParameter("os_password"))) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            page(request, response, "Sorry, your username and password are incorrect.");
            return;
        }
        if (!authorised(users.getUserByName(name), request)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            page(request, response, "You do not have access to any application.");
            return;
        }
        request.getSession(true).setAttribute(PluginFilters.SESSION_USER, name);
        String destination = request.getParameter("os_destination");
        if (destination == null || destination.isEmpty()) {
            destination = request.getContextPath() + "/login.jsp";
        } else if (destination.startsWith("/") && !destination.startsWith(request.getContextPath() + "/")) {
            destination = request.getContextPath() + destination;
        }
        response.sendRedirect(destination);
    }

    /** A user may log in with application access, or when an {@link Authorisation} of the plugin grants it. */
    boolean authorised(ApplicationUser user, HttpServletRequest request) {
        return !roles.getRolesForUser(user).isEmpty() || authorisations.get().stream()
                .anyMatch(a -> a.authoriseForLogin(user, request) == Authorisation.Decision.GRANTED);
    }

    private static void page(HttpServletRequest request, HttpServletResponse response, String error) throws IOException {
        HttpSession session = request.getSession(false);
        Object user = session == null ? null : session.getAttribute(PluginFilters.SESSION_USER);
        String destination = request.getParameter("os_destination");
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().print("<!DOCTYPE html><html><head><title>Log in</title></head><body>"
                + (user == null ? "" : "<p>Logged in as " + esc(user.toString())
                + ". <a href=\"" + request.getContextPath() + "/logout\">Log out</a></p>")
                + (error == null ? "" : "<p>" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"" + request.getContextPath() + "/login.jsp\">"
                + "<label>Username <input name=\"os_username\"></label> "
                + "<label>Password <input type=\"password\" name=\"os_password\"></label> "
                + "<input type=\"hidden\" name=\"os_destination\" value=\"" + esc(destination == null ? "" : destination) + "\">"
                + "<button type=\"submit\">Log In</button></form></body></html>");
    }

    private static String esc(String s) {
        return StringEscapeUtils.escapeHtml4(s);
    }
}
