package de.landevex.jira.addon.IUM.side;

/**
 * Side license details for the settings export. The fields are read directly by SettingsResource.
 */
public class LicenseDetails {
	final VerifyMessage.License_Result licenseStatus;
	final String expires;
	final int users;
	final String SSN;
	final String customer;
	final String licenseKey;

	public LicenseDetails(VerifyMessage.License_Result licenseStatus, String expires, int users, String SSN,
			String customer, String licenseKey) {
		this.licenseStatus = licenseStatus;
		this.expires = expires;
		this.users = users;
		this.SSN = SSN;
		this.customer = customer;
		this.licenseKey = licenseKey;
	}
}
