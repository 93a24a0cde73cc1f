/*
 * Lists the eight kinds of counter an analytical event can target, each carrying a label string,
 * and offers a uniform random pick among them.
 */
package de.landevex.jira.addon.IUM.analytical;

import java.util.Random;

/**
 * Usage as trigger for {@link CounterAction} and {@link CounterActionEvent} with additional information for action
 */
public enum CounterActionEventType {
    ANALYTICAL_EVENT_APP("ANALYTICAL_EVENT_APP"),
    ANALYTICAL_EVENT_IUM("ANALYTICAL_EVENT_IUM"),
    ANALYTICAL_EVENT_LOGOUT("ANALYTICAL_EVENT_LOGOUT"),
    ANALYTICAL_EVENT_INACTIVE("ANALYTICAL_EVENT_INACTIVE"),
    ANALYTICAL_EVENT_LICENSE_REQ("ANALYTICAL_EVENT_LICENSE_REQ"),
    ANALYTICAL_EVENT_REDUCED_EXCEED("ANALYTICAL_EVENT_REDUCED_EXCEED"),
    ANALYTICAL_EVENT_AUTO_REMOVAL("ANALYTICAL_EVENT_AUTO_REMOVAL"),
    ANALYTICAL_EVENT_GROUP_REMOVAL("ANALYTICAL_EVENT_GROUP_REMOVAL");

    /**
     * Each label is spelled exactly like its constant's name.
     */
    private final String eventType;
    /**
     * A single generator shared by every call.
     */
    private static final Random PRNG = new Random();

    CounterActionEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return this.eventType;
    }

    public static CounterActionEventType randomEventType() {
        CounterActionEventType[] eventTypes = CounterActionEventType.values();
        // nextInt(length) returns 0 to 7 for the eight constants, giving each an equal chance.
        // values() is read on each call, so a new constant joins the range automatically.
        return eventTypes[PRNG.nextInt(eventTypes.length)];
    }


}
