/*
 * Feeds the JAAS Kerberos login the computer account name and password given at construction.
 */
package de.landevex.jira.addon.IUM.krb;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the Kerberos login's questions with the computer account and its password.
 */
public class KerberosPasswordCallback implements CallbackHandler {

    private final String computerAccount;
    private final String password;

    public KerberosPasswordCallback(String computerAccount, String password) {
        this.computerAccount = computerAccount;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Callbacks are answered in order; a null password is handed over as an empty char array,
        // and each password callback gets a fresh array built from the string.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(computerAccount);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password != null ? password.toCharArray() : new char[0]);
            } else {
                // Any callback other than name or password ends the loop, and this exception goes
                // back to the login.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
