// Stand-in for the host's crowd user with attributes: a cwd_user row with its cwd_user_attributes.
package standin.host.user;

import com.atlassian.crowd.embedded.api.UserWithAttributes;

import java.util.Map;

/** A user's directory attributes, read once. */
public final class DbUserWithAttributes implements UserWithAttributes {

    private final DbUser user;
    private final Map<String, String> attributes;

    DbUserWithAttributes(DbUser user, Map<String, String> attributes) {
        this.user = user;
        this.attributes = attributes;
    }

    public DbUser getUser() {
        return user;
    }

    public String getName() {
        return user.getName();
    }

    /** The attribute's value, null when the user has none. */
    @Override
    public String getValue(String key) {
        return attributes.get(key);
    }
}
