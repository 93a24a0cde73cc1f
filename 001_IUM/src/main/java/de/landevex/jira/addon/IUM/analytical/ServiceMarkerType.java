package de.landevex.jira.addon.IUM.analytical;

/**
 * The product a counter belongs to, stored as an int: 0 none, 1 Jira, 2 JSM.
 */
public enum ServiceMarkerType {
    SERVICE_MARKER_TYPE_NONE(0),
    SERVICE_MARKER_TYPE_JIRA(1),
    SERVICE_MARKER_TYPE_JSM(2);

    private final int value;

    ServiceMarkerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give SERVICE_MARKER_TYPE_NONE.
     */
    public static ServiceMarkerType from(int value) {
        for (ServiceMarkerType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return SERVICE_MARKER_TYPE_NONE;
    }
}
