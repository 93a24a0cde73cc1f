/*
 * Response body for the side license endpoints, built with the Lombok builder and serialized by
 * the codehaus Jackson mapper. Field visibility ANY lets Jackson read the private fields directly
 * instead of relying only on the getters.
 */
package de.landevex.jira.addon.IUM.domain.model;

import de.landevex.jira.addon.IUM.domain.enums.LicenseStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonAutoDetect(fieldVisibility =
        JsonAutoDetect.Visibility.ANY)
@Data
public class LicenseDetails {

    /**
     * Both controllers set this field in every response. The other fields stay null or 0 when only
     * the status is returned.
     */
    private LicenseStatus licenseStatus;
    /**
     * Neither controller sets expires, so it stays null in their responses.
     */
    private String expires;
    private int users;
    private String SSN;
    private String customer;
    private String licenseKey;

    public LicenseStatus getLicenseStatus() {
        return this.licenseStatus;
    }

    public String getExpires() {
        return this.expires;
    }

    public int getUsers() {
        return this.users;
    }

    public String getSSN() {
        return this.SSN;
    }

    public String getCustomer() {
        return this.customer;
    }

    public String getLicenseKey() {
        return this.licenseKey;
    }

    public void setLicenseStatus(LicenseStatus licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public void setSSN(String SSN) {
        this.SSN = SSN;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
}
