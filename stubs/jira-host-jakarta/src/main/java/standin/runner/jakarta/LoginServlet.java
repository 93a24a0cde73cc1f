// Stand-in for the host's login page (/login.jsp) and logout (/logout): form login into the HTTP session.
package standin.runner.jakarta;

import com.atlassian.sal.api.user.UserManager;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import java.io.IOException;
import org.apache.commons.lang3.StringEscapeUtils;

final class LoginServlet extends HttpServlet {

    private final UserManager userManager;

    LoginServlet(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getServletPath().equals("/logout")) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            response.sendRedirect(request.getContextPath() + "/login.jsp");
            return;
        }
        page(request, response, null);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getParameter("os_username");
        // Each failed attempt gets the same answer and no failures are counted here, unlike Jira,
        // which asks for a CAPTCHA after repeated failed logins.
        if (name == null || !userManager.authenticate(name, request.getParameter("os_password"))) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            page(request, response, "Sorry, your username and password are incorrect.");
            return;
        }
        request.getSession(true).setAttribute(WebServer.SESSION_USER, name);
        String destination = request.getParameter("os_destination");
        if (destination == null || destination.isEmpty()) {
            destination = request.getContextPath() + "/login.jsp";
        } else if (destination.startsWith("/") && !destination.startsWith(request.getContextPath() + "/")) {
            destination = request.getContextPath() + destination;
        }
        response.sendRedirect(destination);
    }

    private static void page(HttpServletRequest request, HttpServletResponse response, String error) throws IOException {
        HttpSession session = request.getSession(false);
        Object user = session == null ? null : session.getAttribute(WebServer.SESSION_USER);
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
