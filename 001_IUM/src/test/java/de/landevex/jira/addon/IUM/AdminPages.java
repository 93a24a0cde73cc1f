package de.landevex.jira.addon.IUM;

import de.landevex.jira.addon.IUM.config.DAO;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The admin tests' shared steps: the form token of a rendered page, and a snapshot of the plugin's settings. */
public final class AdminPages {

    private static final String PREFIX = "de.landevex.jira.addons.usermanager.";
    private static final Pattern TOKEN = Pattern.compile("name=\"atl_token\" value=\"([^\"]*)\"");

    private AdminPages() {
    }

    /** The atl_token of the form on the page the browser gets at path. */
    public static String token(IumHost.Browser browser, String path) throws Exception {
        Matcher m = TOKEN.matcher(browser.get(path).body());
        if (!m.find()) {
            throw new IllegalStateException("no form token on " + path);
        }
        return m.group(1);
    }

    /** The plugin's stored settings, to be put back with {@link #restore}. */
    public static Map<String, String> snapshot() throws Exception {
        Map<String, String> values = new HashMap<>();
        for (Map<String, Object> row : IumHost.sql("SELECT property_key, property_value FROM plugin_setting WHERE property_key LIKE ?", PREFIX + "%")) {
            values.put(((String) row.get("property_key")).substring(PREFIX.length()), (String) row.get("property_value"));
        }
        return values;
    }

    /** Puts the settings back as they were at the snapshot, through the DAO (store and its cache). */
    public static void restore(Map<String, String> snapshot) throws Exception {
        for (String field : snapshot().keySet()) {
            if (!snapshot.containsKey(field)) {
                DAO.setValue(field, null);
            }
        }
        snapshot.forEach(DAO::setValue);
    }
}
