/*
 * Names the kinds of user seat change an event can report, each with its identifier string, and
 * can pick one kind at random.
 */
package de.landevex.jira.addon.IUM.analytical;

import java.util.Random;

/**
 * Usage as trigger for {@link UserActionEvent}: what happened to a user's seat.
 */
public enum UserActionEventType {
    USER_ACTION("USER_ACTION"),
    USER_SLOT_REVOKED("USER_SLOT_REVOKED"),
    USER_SLOT_GRANTED("USER_SLOT_GRANTED"),
    USER_JOB_REVOKED("USER_JOB_REVOKED");

    private final String eventType;
    private static final Random PRNG = new Random();

    UserActionEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return this.eventType;
    }

    /**
     * Draws uniformly over all four constants from one shared Random; successive calls may repeat
     * a kind.
     */
    public static UserActionEventType randomEventType() {
        UserActionEventType[] eventTypes = UserActionEventType.values();
        return eventTypes[PRNG.nextInt(eventTypes.length)];
    }
}
