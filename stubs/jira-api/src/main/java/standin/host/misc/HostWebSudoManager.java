// Stand-in for SAL's WebSudoManager: the stand-in host asks for no web-sudo, so every request goes through.
package standin.host.misc;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.host.HostComponent;

@HostComponent
public class HostWebSudoManager implements WebSudoManager {

    private final LoginUriProvider loginUriProvider;

    public HostWebSudoManager(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    /** No web-sudo session is needed: never throws. */
    @Override
    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
    }

    /** Asks the user to log in again, then come back to the request's page. */
    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        String query = request.getQueryString();
        URI back = URI.create(request.getRequestURL() + (query == null ? "" : "?" + query));
        try {
            response.sendRedirect(loginUriProvider.getLoginUri(back).toASCIIString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
