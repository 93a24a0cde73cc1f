/*
 * Bundles a Jira user with a user count; warningMessage stays null until it is assigned directly.
 */
package de.landevex.jira.addon.IUM.impl;

import com.atlassian.jira.user.ApplicationUser;

public class CurrentUser {

	public ApplicationUser user;
	public int noOfUsers;
	public String warningMessage;

	public CurrentUser(ApplicationUser user, int noOfUsers) {
		this.user = user;
		this.noOfUsers = noOfUsers;
	}
}
