/*
 * When a Jira user logs out and the license check passes, the user is handed to
 * IntelligentUserManagerHelper.moveUserToDisabled. Spring builds the bean with the event publisher
 * and a SAML service. afterPropertiesSet then registers it so onLogoutEvent receives LogoutEvents,
 * and destroy unregisters it.
 */
package de.landevex.jira.addon.IUM.event_listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.user.LogoutEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.service.SamlService;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class PluginEventListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(PluginEventListener.class);

    @ComponentImport
    private final EventPublisher eventPublisher;
    private final SamlService samlService;

    public PluginEventListener(EventPublisher eventPublisher, SamlService samlService) {
        this.eventPublisher = eventPublisher;
        this.samlService = samlService;
    }

    @Override
    public void afterPropertiesSet()
    {
        // Register ourselves with the EventPublisher
        eventPublisher.register(this);
    }

    /**
     * Called when the plugin is being disabled or removed.
     */
    @Override
    public void destroy()
    {
        // Unregistering stops the publisher from holding and calling this instance once the plugin
        // is gone.
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onLogoutEvent(LogoutEvent logoutEvent) {
        // With an invalid license, logouts pass through untouched.
        if (ConditionEvaluatorImpl.isLicenseValid()) {
            ApplicationUser applicationUser = logoutEvent.getUser();
            // A null user is skipped rather than passed to the helper.
            if (applicationUser != null) {
                IntelligentUserManagerHelper.moveUserToDisabled(applicationUser);
            }
        }
    }
}
