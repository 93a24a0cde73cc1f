/*
 * Outcome of a side license check, as sent to REST clients.
 */
package de.landevex.jira.addon.IUM.domain.enums;

public enum LicenseStatus {
    LICENSE_MISSING,
    LICENSE_OK,
    LICENSE_EXPIRED,
    LICENSE_USERS_LIMIT,
    LICENSE_WRONG_SERVER_ID,
    LICENSE_WRONG_APP_KEY
}
