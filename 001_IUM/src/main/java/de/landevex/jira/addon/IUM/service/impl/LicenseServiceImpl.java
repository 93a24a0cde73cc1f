/*
 * Decides where the current license comes from by checking a side license stored through DAO
 * before the host's PluginLicenseManager. It also keeps that stored value and
 * ConditionEvaluatorImpl's copy in step on every update or removal.
 */
package de.landevex.jira.addon.IUM.service.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.domain.enums.LicenseType;
import de.landevex.jira.addon.IUM.service.LicenseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LicenseServiceImpl implements LicenseService {

    private static final Logger log = LoggerFactory.getLogger(LicenseServiceImpl.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    public LicenseServiceImpl(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }


    @Override
    public LicenseType getCurrentLicenseType() {
        // The order sets priority. A stored side license "abc" gives SIDE_LICENSED even when a
        // plugin license is defined. An empty side license with a defined plugin license gives
        // JIRA_LICENSED, and anything else gives NO_LICENSED.
        if (!DAO.getSideLicense().isEmpty()) return LicenseType.SIDE_LICENSED;
        if (pluginLicenseManager.getLicense().isDefined()) return LicenseType.JIRA_LICENSED;
        else return LicenseType.NO_LICENSED;
    }

    @Override
    public void removeSideLicense() {
        // Storing "" counts as having no side license, because getCurrentLicenseType tests only
        // isEmpty. The evaluator's copy is then cleared so that both agree.
        DAO.updateSideLicense("");
        ConditionEvaluatorImpl.deleteSideLicense();
    }

    /**
     * Stores the side license and reloads the evaluator's copy from it.
     */
    @Override
    public void updateSideLicense(String sideLicense) {
        // This write must come before the evaluator call, because reversing the two would reload
        // the previous value.
        DAO.updateSideLicense(sideLicense);
        ConditionEvaluatorImpl.setSideLicense();
    }
}
