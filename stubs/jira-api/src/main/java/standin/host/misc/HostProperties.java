// Stand-in for the host's configuration: settings of the stand-in host from standin/host.properties.
package standin.host.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import standin.host.HostDatabase;

/**
 * The host's settings: a system property or environment variable (JIRA_BASEURL style) of the name,
 * else the value in {@code standin/host.properties}, else the default.
 */
public final class HostProperties {

    private static final Properties FILE = load();

    private HostProperties() {
    }

    public static String get(String key, String defaultValue) {
        String value = HostDatabase.setting(key, null);
        if (value == null) {
            value = FILE.getProperty(key);
        }
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    /** The comma separated values of a setting, trimmed; empty when unset. */
    public static List<String> list(String key) {
        List<String> values = new ArrayList<>();
        for (String value : get(key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /** The names of the file's settings that start with a prefix. */
    public static List<String> names(String prefix) {
        List<String> names = new ArrayList<>();
        for (String name : FILE.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                names.add(name);
            }
        }
        names.sort(null);
        return names;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = HostProperties.class.getClassLoader().getResourceAsStream("standin/host.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read standin/host.properties: " + e.getMessage(), e);
        }
        return properties;
    }
}
