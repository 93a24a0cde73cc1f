/*
 * Acts on user logouts published through the event publisher, registering with it on bean
 * initialisation and unregistering on destroy. On each logout it checks the static license check
 * in ConditionEvaluatorImpl. If that passes and the event carries a user, it hands the user to
 * IntelligentUserManagerHelper.moveUserToDisabled.
 */
package de.landevex.jira.addon.IUM.eventListener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.user.LogoutEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class UserEventListener implements InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(UserEventListener.class);

    @ComponentImport
    private final EventPublisher eventPublisher;

    public UserEventListener(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @EventListener
    public void onLogoutEvent(LogoutEvent logoutEvent) {
        // When the license check fails, logouts leave the user untouched.
        if (ConditionEvaluatorImpl.isLicenseValid()) {
            ApplicationUser user = logoutEvent.getUser();
            // A logout event can carry no user, and then nothing is passed to the helper.
            if (user != null)
                IntelligentUserManagerHelper.moveUserToDisabled (user);
        }
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }
}
