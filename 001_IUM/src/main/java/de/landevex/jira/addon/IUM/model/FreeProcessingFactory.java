/*
 * Builds a FreeProcessing whose free flag depends on the side license from ConditionEvaluatorImpl
 * and on the status VerifyMessage reports for it. Without a license, both methods return free =
 * true.
 */
package de.landevex.jira.addon.IUM.model;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.side.LicenseData;
import de.landevex.jira.addon.IUM.side.VerifyMessage;

public class FreeProcessingFactory {

    public static FreeProcessing createFreeProcessing() {
        LicenseData licenseData = ConditionEvaluatorImpl.getSideLicense();
        if (licenseData == null) {
            return new FreeProcessing(true);
        }
        VerifyMessage.License_Result licenseStatus = VerifyMessage.getLicenseStatus(licenseData);

        // Free is false only for LICENSE_OK; every other status, LICENSE_TRIAL_VALID included,
        // gives true.
        FreeProcessing freeProcessing = new FreeProcessing(licenseStatus == VerifyMessage.License_Result.LICENSE_TRIAL_VALID || licenseStatus != VerifyMessage.License_Result.LICENSE_OK);

        return freeProcessing;
    }

    public static FreeProcessing createFreeProcessing2() {
        LicenseData licenseData = ConditionEvaluatorImpl.getSideLicense();
        if (licenseData == null) {
            return new FreeProcessing(true);
        }
        VerifyMessage.License_Result licenseStatus = VerifyMessage.getLicenseStatus(licenseData);

        // && binds tighter than ||, so free is false for LICENSE_OK and LICENSE_USERS_LIMIT and
        // true for every other status.
        FreeProcessing freeProcessing = new FreeProcessing(licenseStatus == VerifyMessage.License_Result.LICENSE_TRIAL_VALID || licenseStatus != VerifyMessage.License_Result.LICENSE_OK && licenseStatus != VerifyMessage.License_Result.LICENSE_USERS_LIMIT);

        return freeProcessing;
    }

}
