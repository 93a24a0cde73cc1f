// Stand-in for the host's XSRF tokens (Jira XsrfTokenGenerator, SAL XsrfTokenValidator): one random token per HTTP session.
package standin.host.misc;

import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import standin.host.HostComponent;
import standin.host.RequestScope;

/**
 * The token of a session is made on first use and kept in the session; a form is valid when its
 * {@code atl_token} parameter equals its session's token. The generator has no request argument:
 * the runner binds the request the thread serves with {@link #setCurrentRequest} (dropped by
 * {@link RequestScope#clear()}).
 */
@HostComponent
public class HostXsrfTokens implements XsrfTokenGenerator, XsrfTokenValidator {

    static final String TOKEN_PARAMETER = "atl_token";
    static final String SESSION_ATTRIBUTE = "standin.xsrf.token";

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        RequestScope.onClear(CURRENT_REQUEST::remove);
    }

    public HostXsrfTokens() {
    }

    /** The runner's hook: the HTTP request the calling thread serves. */
    public static void setCurrentRequest(HttpServletRequest request) {
        CURRENT_REQUEST.set(request);
    }

    /** The token of the current request's session (the session is made if missing). */
    @Override
    public String generateToken() {
        HttpServletRequest request = CURRENT_REQUEST.get();
        if (request == null) {
            throw new IllegalStateException("no HTTP request is bound to this thread");
        }
        HttpSession session = request.getSession(true);
        synchronized (session) {
            String token = (String) session.getAttribute(SESSION_ATTRIBUTE);
            if (token == null) {
                byte[] bytes = new byte[20];
                RANDOM.nextBytes(bytes);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                session.setAttribute(SESSION_ATTRIBUTE, token);
            }
            return token;
        }
    }

    @Override
    public boolean validateFormEncodedToken(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        String token = request.getParameter(TOKEN_PARAMETER);
        return session != null && token != null && token.equals(session.getAttribute(SESSION_ATTRIBUTE));
    }
}
