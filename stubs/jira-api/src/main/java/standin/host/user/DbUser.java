// Stand-in for Jira's ApplicationUser implementation: one row of cwd_user with its app_user key.
package standin.host.user;

import com.atlassian.jira.user.ApplicationUser;

/** A user as read from the host database; equal by key. */
public final class DbUser implements ApplicationUser {

    private final long id;
    private final long directoryId;
    private final String key;
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;

    DbUser(long id, long directoryId, String key, String name, String displayName, String emailAddress,
            boolean active) {
        this.id = id;
        this.directoryId = directoryId;
        this.key = key;
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
    }

    /** The cwd_user id. */
    public long getId() {
        // Unlike Jira, whose ApplicationUser id is the app_user row's id as a Long, this returns
        // the cwd_user id, so the two numbers can differ for one user.
        return id;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationUser && key.equals(((ApplicationUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + key + ")";
    }
}
