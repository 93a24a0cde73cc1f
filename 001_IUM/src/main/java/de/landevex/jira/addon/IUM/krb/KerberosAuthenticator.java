/*
 * Performs a JAAS Kerberos login for a computer account and uses the resulting Subject to accept
 * SPNEGO tokens through GSS-API. It returns the initiating client's principal name.
 */
package de.landevex.jira.addon.IUM.krb;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosAuthenticator {

    private static final Logger LOG = LoggerFactory.getLogger(KerberosAuthenticator.class);
    private final Subject subject;

    public KerberosAuthenticator(String computerAccount,
                                 String password) throws Exception {
        // The realm and KDC system properties are set before the login so the Kerberos module can
        // find them; a failed login throws out of the constructor.
        KerberosSystemConfig.configure();
        LoginContext loginContext = new LoginContext(
                InlineJaasConfig.ENTRY_NAME,
                null,
                new KerberosPasswordCallback(computerAccount, password),
                new InlineJaasConfig()
        );
        loginContext.login();
        subject = loginContext.getSubject();
    }

    public String authenticate(String authorizationHeader) throws Exception {
        if (authorizationHeader != null && authorizationHeader.startsWith("Negotiate ")) {
            // Malformed Base64 throws IllegalArgumentException. Running inside Subject.doAs lets
            // the null credential resolve to the logged-in subject's acceptor credentials. A
            // single acceptSecContext call is made and any output token is discarded.
            byte[] token = Base64.getDecoder().decode(authorizationHeader.substring("Negotiate ".length()));
            return Subject.doAs(subject, (PrivilegedExceptionAction<String>) () -> {
                GSSManager mgr = GSSManager.getInstance();
                GSSContext context = mgr.createContext((GSSCredential) null);
                context.acceptSecContext(token, 0, token.length);
                return context.getSrcName().toString();
            });
        }
        // Null is returned for a null header or one without the "Negotiate " prefix.
        return null;
    }
}
