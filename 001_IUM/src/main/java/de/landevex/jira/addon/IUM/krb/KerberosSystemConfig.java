/*
 * Copies the configured realm and KDC into JVM-wide krb5 system properties, which affects all
 * Kerberos use in the process.
 */
package de.landevex.jira.addon.IUM.krb;

import de.landevex.jira.addon.IUM.config.DAO;

public final class KerberosSystemConfig {

    private KerberosSystemConfig() {}

    public static void configure() {
        System.setProperty("java.security.krb5.realm", DAO.getKbrRealm());
        System.setProperty("java.security.krb5.kdc", DAO.getKbrKDC());
    }
}
