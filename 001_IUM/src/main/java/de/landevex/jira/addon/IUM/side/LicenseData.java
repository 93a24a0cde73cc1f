package de.landevex.jira.addon.IUM.side;

import java.util.Date;

/**
 * The signed side license as VerifyMessage reads it with Gson. The field names are the keys of the
 * license JSON, so they must not be renamed.
 */
public class LicenseData {
	private String sid;
	private String appKey;
	private Date dueDate;
	private int users;
	private String SSN;
	private String customer;

	public String getSid() {
		return sid;
	}

	public String getAppKey() {
		return appKey;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public int getUsers() {
		return users;
	}

	public String getSSN() {
		return SSN;
	}

	public String getCustomer() {
		return customer;
	}

	@Override
	public String toString() {
		return "LicenseData{sid=" + sid + ", appKey=" + appKey + ", dueDate=" + dueDate + ", users=" + users
				+ ", customer=" + customer + "}";
	}
}
