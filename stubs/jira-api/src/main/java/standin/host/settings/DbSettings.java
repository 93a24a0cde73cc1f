// Stand-in for SAL's PluginSettings and the host's PropertySet: the rows of plugin_setting under one entity.
package standin.host.settings;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.opensymphony.module.propertyset.PropertySet;
import standin.host.HostDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Text values under (entity_name, entity_id, key), read from and written to the database on each call, so
 * every plugin and every instance sees the same values. Only String values are stored. As in Jira, a value
 * stored by setText is of type text and cannot be read by getString.
 */
public final class DbSettings implements PluginSettings, PropertySet {

    private final String entityName;
    private final long entityId;

    DbSettings(String entityName, long entityId) {
        this.entityName = entityName;
        this.entityId = entityId;
    }

    /** The stored value, null when the key is not set. */
    @Override
    public Object get(String key) {
        return column(key, "property_value");
    }

    private String column(String key, String column) {
        try (Connection c = HostDatabase.get().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM plugin_setting"
                     + " WHERE entity_name = ? AND entity_id = ? AND property_key = ?")) {
            ps.setString(1, entityName);
            ps.setLong(2, entityId);
            ps.setString(3, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Stores a String (null removes the key) and answers the value it replaces. */
    @Override
    public Object put(String key, Object value) {
        return store(key, value, "string");
    }

    private Object store(String key, Object value, String type) {
        if (value != null && !(value instanceof String)) {
            throw new IllegalArgumentException("Only String values can be stored, not " + value.getClass().getName());
        }
        Object old = get(key);
        if (value == null) {
            remove(key);
        } else {
            execute("INSERT INTO plugin_setting (entity_name, entity_id, property_key, property_value, property_type)"
                    + " VALUES (?, ?, ?, ?, ?) ON CONFLICT (entity_name, entity_id, property_key)"
                    + " DO UPDATE SET property_value = EXCLUDED.property_value, property_type = EXCLUDED.property_type",
                    key, (String) value, type);
        }
        return old;
    }

    /** Removes the key and answers the value it had. */
    @Override
    public Object remove(String key) {
        Object old = get(key);
        execute("DELETE FROM plugin_setting WHERE entity_name = ? AND entity_id = ? AND property_key = ?", key);
        return old;
    }

    @Override
    public String getString(String key) {
        if ("text".equals(column(key, "property_type"))) {
            throw new IllegalStateException("Property " + key + " is of type text, not string");
        }
        return (String) get(key);
    }

    @Override
    public Object getAsActualType(String key) {
        return get(key);
    }

    @Override
    public void setString(String key, String value) {
        put(key, value);
    }

    @Override
    public void setText(String key, String value) {
        store(key, value, "text");
    }

    /** Removes every property of this entity. */
    @Override
    public void remove() {
        execute("DELETE FROM plugin_setting WHERE entity_name = ? AND entity_id = ?");
    }

    private void execute(String sql, String... values) {
        try (Connection c = HostDatabase.get().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, entityName);
            ps.setLong(2, entityId);
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 3, values[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
}
