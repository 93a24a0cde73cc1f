package de.landevex.jira.addon.IUM.domain.enums;

/**
 * Outcome of a license check; only LICENSED is marked as valid.
 */
public enum LicenseConditionType {

    /**
     * The license is valid
     */
    LICENSED,

    SIDE_LICENSED,

    WRONG_SIDE_LICENSE
}
