package de.landevex.jira.addon.IUM.job;

/**
 * Kind of a JobMessage; the value is what the MESSAGE_TYPE column stores.
 */
public enum MessageType {
    MESSAGE_TYPE_LICENSE("LICENSE"),
    MESSAGE_TYPE_LICENSE_FREE("LICENSE_FREE");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type stored under this value, or null for an unknown one.
     */
    public static MessageType from(String value) {
        for (MessageType messageType : values()) {
            if (messageType.value.equals(value)) {
                return messageType;
            }
        }
        return null;
    }
}
