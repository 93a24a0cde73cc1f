// Stand-in for Jira's user and group store: SQL on cwd_user, cwd_group, cwd_membership, app_user, cwd_user_attributes.
package standin.host.user;

import com.atlassian.jira.exception.DataAccessException;
import standin.host.HostDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** The SQL the user and group services share. Names are matched in lower case, as the host does. */
final class UserStore {

    /** The columns of a user row, read by {@link #user(ResultSet)}. */
    static final String USER_SELECT = "SELECT u.id, u.directory_id, u.user_name, u.display_name, u.email_address,"
            + " u.active, a.user_key";
    static final String USER_FROM = " FROM cwd_user u LEFT JOIN app_user a ON a.lower_user_name = u.lower_user_name";
    /** Users that are direct members of the groups bound to the array parameter (lower-case names). */
    static final String MEMBERS_OF_GROUPS = " WHERE u.lower_user_name IN (SELECT m.lower_child_name FROM cwd_membership m"
            + " WHERE m.membership_type = 'GROUP_USER' AND m.lower_parent_name = ANY (?))";

    interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private UserStore() {
    }

    static String lower(String value) {
        return value == null ? null : value.toLowerCase(Locale.ENGLISH);
    }

    static String[] lower(Collection<String> values) {
        return values.stream().map(UserStore::lower).toArray(String[]::new);
    }

    static <T> List<T> query(String sql, Row<T> row, Object... params) {
        try (Connection c = HostDatabase.get().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(c, ps, params);
            List<T> result = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(row.map(rs));
                }
            }
            return result;
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    static <T> T one(String sql, Row<T> row, Object... params) {
        List<T> result = query(sql, row, params);
        return result.isEmpty() ? null : result.get(0);
    }

    static int update(String sql, Object... params) {
        try (Connection c = HostDatabase.get().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(c, ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static void bind(Connection c, PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof String[]) {
                ps.setArray(i + 1, c.createArrayOf("varchar", (String[]) params[i]));
            } else {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    static DbUser user(ResultSet rs) throws SQLException {
        String name = rs.getString("user_name");
        String key = rs.getString("user_key");
        return new DbUser(rs.getLong("id"), rs.getLong("directory_id"), key == null ? lower(name) : key, name,
                rs.getString("display_name"), rs.getString("email_address"), rs.getInt("active") == 1);
    }

    static DbUser userByName(String userName) {
        return userName == null ? null
                : one(USER_SELECT + USER_FROM + " WHERE u.lower_user_name = ?", UserStore::user, lower(userName));
    }

    static DbUser userByKey(String userKey) {
        if (userKey == null) {
            return null;
        }
        DbUser user = one(USER_SELECT + USER_FROM + " WHERE a.user_key = ?", UserStore::user, userKey);
        if (user == null) {
            // a user without an app_user row has its lower-case name as key
            user = one(USER_SELECT + USER_FROM + " WHERE a.user_key IS NULL AND u.lower_user_name = ?",
                    UserStore::user, userKey);
        }
        return user;
    }

    /** The users that are direct members of any of the groups, ordered by name. */
    static List<DbUser> usersInGroups(Collection<String> groupNames) {
        return query(USER_SELECT + USER_FROM + MEMBERS_OF_GROUPS + " ORDER BY u.lower_user_name", UserStore::user,
                (Object) lower(groupNames));
    }

    static DbGroup group(String groupName) {
        return groupName == null ? null
                : one("SELECT id, group_name FROM cwd_group WHERE lower_group_name = ?",
                        rs -> new DbGroup(rs.getLong(1), rs.getString(2)), lower(groupName));
    }

    /** The names of the groups the user is a direct member of, as stored. */
    static List<String> groupNamesOf(String userName) {
        return query("SELECT parent_name FROM cwd_membership WHERE membership_type = 'GROUP_USER'"
                + " AND lower_child_name = ? ORDER BY lower_parent_name", rs -> rs.getString(1), lower(userName));
    }

    /** Adds the user to the group; false when the user already was a member. */
    static boolean addMembership(DbUser user, DbGroup group) {
        return update("INSERT INTO cwd_membership (parent_id, child_id, membership_type, group_type, parent_name,"
                + " lower_parent_name, child_name, lower_child_name, directory_id)"
                + " SELECT g.id, u.id, 'GROUP_USER', 'GROUP', g.group_name, g.lower_group_name, u.user_name,"
                + " u.lower_user_name, g.directory_id FROM cwd_group g, cwd_user u WHERE g.id = ? AND u.id = ?"
                + " AND NOT EXISTS (SELECT 1 FROM cwd_membership m WHERE m.membership_type = 'GROUP_USER'"
                + " AND m.lower_parent_name = g.lower_group_name AND m.lower_child_name = u.lower_user_name)",
                group.getId(), user.getId()) > 0;
    }

    /** Removes the user from the group; false when the user was no member. */
    static boolean removeMembership(String userName, String groupName) {
        return update("DELETE FROM cwd_membership WHERE membership_type = 'GROUP_USER' AND lower_parent_name = ?"
                + " AND lower_child_name = ?", lower(groupName), lower(userName)) > 0;
    }

    /** Stores a directory attribute of the user (one value per name). */
    static void setAttribute(DbUser user, String name, String value) {
        update("INSERT INTO cwd_user_attributes (user_id, directory_id, attribute_name, attribute_value,"
                + " lower_attribute_value) VALUES (?, ?, ?, ?, ?) ON CONFLICT (user_id, attribute_name)"
                + " DO UPDATE SET attribute_value = EXCLUDED.attribute_value,"
                + " lower_attribute_value = EXCLUDED.lower_attribute_value",
                user.getId(), user.getDirectoryId(), name, value, lower(value));
    }
}
