// Stand-in for the host's Group implementation: one row of cwd_group.
package standin.host.user;

import com.atlassian.crowd.embedded.api.Group;

import java.util.Locale;

/** A group as read from the host database; equal by name, ignoring case. */
public final class DbGroup implements Group, Comparable<Group> {

    private final long id;
    private final String name;

    DbGroup(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Group other) {
        return name.compareToIgnoreCase(other.getName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && name.equalsIgnoreCase(((Group) o).getName());
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ENGLISH).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
