package de.landevex.jira.addon.IUM.service;

import de.landevex.jira.addon.IUM.domain.enums.LicenseType;

/**
 * Reports where the current license comes from, and stores or clears the side license.
 */
public interface LicenseService {

    LicenseType getCurrentLicenseType();

    void removeSideLicense();

    void updateSideLicense(String sideLicense);
}
