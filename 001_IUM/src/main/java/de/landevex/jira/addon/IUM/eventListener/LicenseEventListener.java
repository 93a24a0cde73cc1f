/*
 * Listens for plugin license events from the license event registry, registering itself once
 * Spring has set its properties and unregistering when the bean is destroyed. Four handlers only
 * write a fixed info message. The handler for an added license asks LicenseService for the current
 * license type and, if it is SIDE_LICENSED, has the service clear the stored side license.
 */
package de.landevex.jira.addon.IUM.eventListener;

import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;

import de.landevex.jira.addon.IUM.domain.enums.LicenseType;
import de.landevex.jira.addon.IUM.service.LicenseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class LicenseEventListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(LicenseEventListener.class);

    @ComponentImport
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;

    private final LicenseService licenseService;

    public LicenseEventListener(PluginLicenseEventRegistry pluginLicenseEventRegistry, LicenseService licenseService) {
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.licenseService = licenseService;
    }


    @EventListener
    public void onPluginLicenseAddEvent(PluginLicenseEvent licenseEvent) {
        log.info("ЖИВОЙ");
    }

    @EventListener
    public void PluginLicenseChangeEvent(PluginLicenseChangeEvent licenseEvent) {
        log.info("ЖИВОЙ");
    }

    @EventListener
    public void PluginLicenseUpdatedEvent(PluginLicenseUpdatedEvent licenseEvent) {
        log.info("ЖИВОЙ");
    }

    @EventListener
    public void PluginLicenseRemovedEvent(PluginLicenseRemovedEvent licenseEvent) {
        log.info("ЖИВОЙ");
    }

    @EventListener
    public void PluginLicenseAddedEvent(PluginLicenseAddedEvent licenseEvent) {
        // The side license has priority in getCurrentLicenseType, so while a stored value such as
        // "abc" is present the result stays SIDE_LICENSED even after a host license is added.
        // Clearing it makes later calls fall through to the plugin license check, which then gives
        // JIRA_LICENSED.
        if (licenseService.getCurrentLicenseType().equals(LicenseType.SIDE_LICENSED)) licenseService.removeSideLicense();
    }

    @Override
    public void afterPropertiesSet() {
        // The @EventListener methods receive license events only after this registration; without
        // it none of them runs.
        pluginLicenseEventRegistry.register(this);
    }

    @Override
    public void destroy() throws Exception {
        // Removes this bean from the registry so that no license events reach it after
        // destruction.
        pluginLicenseEventRegistry.unregister(this);
    }
}
