package de.landevex.jira.addon.IUM.analytical;

/**
 * Whether a user holds a permission, stored as 0 (none) or 1 (allowed) so that sums count users.
 */
public enum PermissionMarkerType {
    PERMISSION_NONE(0),
    PERMISSION_ALLOW(1);

    private final int value;

    PermissionMarkerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give PERMISSION_NONE.
     */
    public static PermissionMarkerType from(int value) {
        for (PermissionMarkerType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return PERMISSION_NONE;
    }
}
