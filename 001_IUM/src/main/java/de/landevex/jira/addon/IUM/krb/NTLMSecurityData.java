/*
 * Plain holder for the three strings that NTLMDecoder extracts; its package-private fields are set
 * by the constructor.
 */
package de.landevex.jira.addon.IUM.krb;

public class NTLMSecurityData {
    String domainName;
    String username;
    String workstation;

    public NTLMSecurityData(String domainName, String username, String workstation) {
        this.domainName = domainName;
        this.username = username;
        this.workstation = workstation;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getUsername() {
        return username;
    }

    public String getWorkstation() {
        return workstation;
    }

    /**
     * Includes all three values, so logging this object writes the user name.
     */
    @Override
    public String toString() {
        return "NTLMSecurityData{" +
                "domainName='" + domainName + '\'' +
                ", username='" + username + '\'' +
                ", workstation='" + workstation + '\'' +
                '}';
    }
}
