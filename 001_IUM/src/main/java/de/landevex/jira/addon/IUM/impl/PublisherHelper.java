/*
 * Publishes this add-on's audit events on Jira's event bus, and does nothing unless
 * DAO.getAuditStatus() is true. Counter events are built by
 * CounterActionEvent.createCounterActionEvent4Type and user events by
 * UserActionEvent.createUserActionEvent4Type. Both go to one EventPublisher that is looked up
 * lazily from ComponentAccessor and kept in a static field. A null event type, a null user or a
 * null name list makes a call publish nothing.
 */
package de.landevex.jira.addon.IUM.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import de.landevex.jira.addon.IUM.analytical.CounterActionEvent;
import de.landevex.jira.addon.IUM.analytical.CounterActionEventType;
import de.landevex.jira.addon.IUM.analytical.UserActionEvent;
import de.landevex.jira.addon.IUM.analytical.UserActionEventType;
import de.landevex.jira.addon.IUM.config.DAO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublisherHelper {
    private static final Logger LOG = LoggerFactory.getLogger(PublisherHelper.class);
    private static EventPublisher eventPublisher;
    /**
     * Resolved once, during class initialization, rather than on each call.
     */
    private static UserManager userManagerJira = ComponentAccessor.getUserManager();

    public static EventPublisher getEventPublisher() {
        // Kept after the first lookup that returns a publisher; while the lookup yields null it is
        // retried on every call.
        if (eventPublisher == null)
            eventPublisher = ComponentAccessor.getComponent(EventPublisher.class);

        return eventPublisher;
    }

    /*
     Counter action event
      */
    public static void emitCounterActionEvent(final CounterActionEventType counterActionEventType, final int quantity, final String userName, final String groupName) {
        // The audit flag is read on every call, so changing it takes effect from the next event.
        if (DAO.getAuditStatus()) {
            if( counterActionEventType!=null ) {
                getEventPublisher().publish(CounterActionEvent.createCounterActionEvent4Type(counterActionEventType, quantity, userName, groupName));
            }
        }
    }

    public static void emitCounterActionEvent(final CounterActionEventType counterActionEventType, final String userName, final String groupName) {
        if (DAO.getAuditStatus()) {
            if( counterActionEventType!=null ) {
                getEventPublisher().publish(CounterActionEvent.createCounterActionEvent4Type(counterActionEventType, userName, groupName));
            }
        }
    }


    /*
    User action event
     */
    public static void emitUserActionEvent(final ApplicationUser user, final String groupName, final UserActionEventType userActionEventType) {
        if (DAO.getAuditStatus()) {
            if( userActionEventType!=null && user!=null) {
                getEventPublisher().publish(UserActionEvent.createUserActionEvent4Type(user, groupName, userActionEventType));
            }
        }
    }
    /**
     * Each name is resolved through Jira's UserManager and published separately, so three names
     * give up to three events, all with the same group and type.
     */
    public static void emitUserActionEvent(final List<String> userName, final String groupName, final UserActionEventType userActionEventType) {
        if (DAO.getAuditStatus()) {
            if (userActionEventType!=null && userName!=null){
                for (String name : userName) {
                    ApplicationUser user = userManagerJira.getUserByName(name);
                    if (user != null) {
                        getEventPublisher().publish(UserActionEvent.createUserActionEvent4Type(user, groupName, userActionEventType));
                    } else {
                        // An unknown name is logged and skipped, and the remaining names are still
                        // processed.
                        LOG.warn("emitUserActionEvent: User not found for userName={}", name);
                    }
                }
            }
        }
    }
}
