// Stand-in for the host's event for a boolean setting change (host API).
package com.atlassian.jira.event.property;

public class BooleanApplicationPropertySetEvent {

    private final String propertyKey;
    private final boolean propertyValue;

    public BooleanApplicationPropertySetEvent(String propertyKey, boolean propertyValue) {
        this.propertyKey = propertyKey;
        this.propertyValue = propertyValue;
    }

    public boolean getPropertyValue() {
        return propertyValue;
    }

    public String getPropertyKey() {
        return propertyKey;
    }
}
