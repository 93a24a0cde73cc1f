/*
 * Defines an immutable event that asks for a CounterAction of a given type to be counted by a
 * quantity, optionally naming a user and a group. Callers build it through the two public
 * factories, and the three-argument factory fixes the quantity at 1. Listeners read the type,
 * quantity and names through the getters. AsynchronousPreferred lets the Atlassian event system
 * deliver it off the publishing thread.
 */
package de.landevex.jira.addon.IUM.analytical;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;

/**
 * Event as requested trigger for {@link CounterAction}
 */
@AsynchronousPreferred
public class CounterActionEvent extends AbstractEvent {

    /**
     * The public factories pass this through unchecked, while each private constructor fixes it at
     * 1.
     */
    private final int quantity;
    private final String groupName;
    private final String userName;
    private final CounterActionEventType eventType;

    /**
     * Stores the arguments as given; userName and groupName may be null.
     */
    public CounterActionEvent(CounterActionEventType eventType, int quantity, String userName, String groupName) {
        this.quantity = quantity;
        this.groupName = groupName;
        this.userName = userName;
        this.eventType = eventType;
    }

    private CounterActionEvent(CounterActionEventType eventType) {
        this(eventType, 1, null, null);
    }

    private CounterActionEvent(CounterActionEventType eventType, int quantity) {
        this(eventType, 1, null, null);
    }

    /**
     * Shortcut for a group-only event: quantity 1 and no user name.
     */
    private CounterActionEvent(CounterActionEventType eventType, String groupName) {
        this(eventType, 1, null, groupName);
    }

    public int getQuantity() {
        return quantity;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getUserName() {
        return userName;
    }

    public CounterActionEventType getEventType() {
        return eventType;
    }

    /**
     * Same as the four-argument factory called with quantity 1.
     */
    public static CounterActionEvent createCounterActionEvent4Type(CounterActionEventType counterActionEventType, String userName, String groupName) {
        return new CounterActionEvent(counterActionEventType, 1, userName, groupName);
    }

    public static CounterActionEvent createCounterActionEvent4Type(CounterActionEventType counterActionEventType, int quantity, String userName, String groupName) {
        return new CounterActionEvent(counterActionEventType, quantity, userName, groupName);
    }

    @Override
    public String toString() {
        // time is inherited from AbstractEvent.
        return "CounterActionEvent{" +
                "quantity=" + quantity +
                ", groupName='" + groupName + '\'' +
                ", userName='" + userName + '\'' +
                ", eventType=" + eventType +
                ", time=" + time +
                '}';
    }

}
