package de.landevex.jira.addon.IUM.krb;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration without a login file: the entry "ium-kerberos-server" logs the computer
 * account in with the JDK's Kerberos module as an acceptor, keeping its key in the subject. Name
 * and password come from the callback handler; realm and KDC from the system properties set by
 * {@link KerberosSystemConfig}.
 */
public class InlineJaasConfig extends Configuration {

    public static final String ENTRY_NAME = "ium-kerberos-server";
    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        if (!ENTRY_NAME.equals(name)) {
            return null;
        }
        Map<String, String> options = new HashMap<>();
        options.put("useTicketCache", "false");
        options.put("useKeyTab", "false");
        options.put("storeKey", "true");
        options.put("isInitiator", "false");
        options.put("doNotPrompt", "false");
        options.put("refreshKrb5Config", "true");
        return new AppConfigurationEntry[]{
                new AppConfigurationEntry(KRB5_LOGIN_MODULE, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
        };
    }
}
