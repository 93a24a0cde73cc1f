/*
 * Kinds of licensing the add-on distinguishes, including a wrong side license.
 */
package de.landevex.jira.addon.IUM.domain.enums;

public enum LicenseType {
    JIRA_LICENSED, SIDE_LICENSED, NO_LICENSED, WRONG_SIDE_LICENSE
}
