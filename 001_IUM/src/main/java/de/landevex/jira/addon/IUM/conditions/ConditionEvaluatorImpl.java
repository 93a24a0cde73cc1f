package de.landevex.jira.addon.IUM.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.side.LicenseData;
import de.landevex.jira.addon.IUM.side.VerifyMessage;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The license checks of the add-on. It is licensed when UPM holds a license for it, or when the
 * stored side license verifies with VerifyMessage and its status is OK. The verified side license
 * is kept in a static field and reloaded when it is stored or changed on another node.
 */
@ExportAsService({ConditionEvaluator.class})
@Named("conditionEvaluator")
public class ConditionEvaluatorImpl implements ConditionEvaluator {

    private static final Logger LOG = LoggerFactory.getLogger(ConditionEvaluatorImpl.class);

    private static volatile PluginLicenseManager pluginLicenseManager;

    private static volatile LicenseData sideLicense;
    private static volatile boolean sideLicenseLoaded;

    @Inject
    public ConditionEvaluatorImpl(@ComponentImport PluginLicenseManager pluginLicenseManager) {
        ConditionEvaluatorImpl.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public boolean evaluate(ConditionType conditionType) {
        switch (conditionType) {
            case LICENSED:
                return isLicenseValid();
            case SIDELICENSED:
                return isSideLicenseValid();
            case WRONGSIDELICENSE:
                // a side license is stored, but it does not verify or its status is not OK
                return !StringUtils.isEmpty(DAO.getSideLicense()) && !isSideLicenseValid();
            default:
                return false;
        }
    }

    public static boolean isLicenseValid() {
        return isUpmLicensed() || isSideLicenseValid();
    }

    public static boolean isFreeVersion() {
        return !isUpmLicensed() && VerifyMessage.isFreeVersion(getSideLicense());
    }

    public static VerifyMessage.LicenseStatus computeLicenseStatus() {
        if (isUpmLicensed()) {
            return VerifyMessage.LicenseStatus.LICENSE_STATUS_OK;
        }
        return VerifyMessage.computeLicenseStatus(getSideLicense());
    }

    /** The verified side license, or null when none is stored or it does not verify. */
    public static LicenseData getSideLicense() {
        if (!sideLicenseLoaded) {
            setSideLicense();
        }
        return sideLicense;
    }

    /** Reloads the side license from the settings. */
    public static void setSideLicense() {
        setSideLicense(DAO.getSideLicense());
    }

    /** Verifies and keeps the given side license; null or "" clears it. */
    public static synchronized void setSideLicense(String license) {
        sideLicense = VerifyMessage.checkSideLicenses(license);
        sideLicenseLoaded = true;
        if (LOG.isDebugEnabled()) {
            LOG.debug("side license set: {}", sideLicense);
        }
    }

    public static synchronized void deleteSideLicense() {
        sideLicense = null;
        sideLicenseLoaded = true;
    }

    private static boolean isSideLicenseValid() {
        LicenseData license = getSideLicense();
        return license != null && VerifyMessage.isSideLicenseValid(license);
    }

    private static boolean isUpmLicensed() {
        PluginLicenseManager manager = pluginLicenseManager;
        if (manager == null) {
            manager = ComponentAccessor.getOSGiComponentInstanceOfType(PluginLicenseManager.class);
        }
        try {
            return manager != null && manager.getLicense().isDefined() && manager.getLicense().get().isValid();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return false;
        }
    }
}
