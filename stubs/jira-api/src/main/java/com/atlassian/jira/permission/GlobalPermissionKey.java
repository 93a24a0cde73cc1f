// Stand-in for Jira's GlobalPermissionKey (host API): the key of a global permission.
package com.atlassian.jira.permission;

public final class GlobalPermissionKey {

    /**
     * Only two keys here; Jira's class also has USE and others.
     */
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");
    public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey("SYSTEM_ADMIN");

    private final String key;

    private GlobalPermissionKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlobalPermissionKey && key.equals(((GlobalPermissionKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
