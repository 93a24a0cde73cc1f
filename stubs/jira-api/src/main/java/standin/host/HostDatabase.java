// Stand-in for the host's database configuration: Jira's database, here PostgreSQL on this machine.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The host database. Settings {@code jira.db.url} (default jdbc:postgresql://localhost:5432/jira),
 * {@code jira.db.user} (postgres), {@code jira.db.password}, from system properties or the
 * environment (JIRA_DB_URL, JIRA_DB_USER, JIRA_DB_PASSWORD). The database is created if missing (dropped
 * first when {@code jira.db.fresh} is true, as the tests ask) and the host schema
 * ({@code standin/host-schema.sql}) is loaded on first use.
 */
public final class HostDatabase {

    private static HostDatabase instance;

    private final String url;
    private final String user;
    private final String password;

    private HostDatabase(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public static synchronized HostDatabase get() {
        if (instance == null) {
            HostDatabase db = new HostDatabase(setting("jira.db.url", "jdbc:postgresql://localhost:5432/jira"),
                    setting("jira.db.user", "postgres"), setting("jira.db.password", ""));
            // Jira itself expects its database to be created beforehand and never creates or drops
            // it; this stub creates the database when it is missing, and drops it first when
            // jira.db.fresh is true.
            db.createIfMissing();
            db.runScript("standin/host-schema.sql");
            instance = db;
        }
        return instance;
    }

    /**
     * Jira takes its database settings from dbconfig.xml in its home directory; this stub reads a
     * system property first, then the environment variable named by upper-casing the key and
     * turning dots into underscores, and treats an empty value as unset.
     */
    public static String setting(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.toUpperCase().replace('.', '_'));
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public String getUrl() {
        return url;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /** Runs a classpath SQL script (statements separated by ';' at line ends). */
    public void runScript(String resource) {
        try (InputStream in = HostDatabase.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("missing " + resource);
            }
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            try (Connection c = getConnection(); Statement st = c.createStatement()) {
                for (String statement : sql.split(";\\s*(\\r?\\n|$)")) {
                    if (!statement.isBlank()) {
                        st.execute(statement);
                    }
                }
            }
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("cannot run " + resource + ": " + e.getMessage(), e);
        }
    }

    private void createIfMissing() {
        int slash = url.lastIndexOf('/');
        int query = url.indexOf('?', slash);
        String name = query < 0 ? url.substring(slash + 1) : url.substring(slash + 1, query);
        String admin = url.substring(0, slash + 1) + "postgres" + (query < 0 ? "" : url.substring(query));
        try (Connection c = DriverManager.getConnection(admin, user, password);
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
            if (Boolean.parseBoolean(setting("jira.db.fresh", "false"))) {
                try (Statement st = c.createStatement()) {
                    st.execute("DROP DATABASE IF EXISTS \"" + name.replace("\"", "") + "\" WITH (FORCE)");
                }
            }
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    try (Statement st = c.createStatement()) {
                        st.execute("CREATE DATABASE \"" + name.replace("\"", "") + "\"");
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot reach the host database at " + url + ": " + e.getMessage(), e);
        }
    }
}
