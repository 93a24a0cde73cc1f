package de.landevex.jira.addon.IUM;

import de.landevex.jira.addon.IUM.config.DAO;

/**
 * Test data for the seat tests: own users and an own group pair (enabled, disabled) put in place of the
 * configured pair, with queue size and duration; {@link #close()} puts the settings back.
 */
public final class SeatFixture implements AutoCloseable {

    public final String enabled;
    public final String disabled;
    private final String groups;
    private final String groupsDisabled;
    private final String queueSize;
    private final String duration;

    /** A pair prefix_en / prefix_dis as the only configured pair. */
    public SeatFixture(String prefix, int queueSize, int durationMinutes) throws Exception {
        IumHost.start();
        groups = DAO.getIUMGroups();
        groupsDisabled = DAO.getIUMGroupsDisabled();
        this.queueSize = DAO.getQueueSize();
        duration = DAO.getDuration();
        enabled = group(prefix + "_en");
        disabled = group(prefix + "_dis");
        IumHost.sql("DELETE FROM cwd_membership WHERE lower_parent_name IN (?, ?)", enabled.toLowerCase(), disabled.toLowerCase());
        DAO.updateIUMGroup(enabled);
        DAO.updateIUMGroupDisabled(disabled);
        DAO.updateQueueSize(String.valueOf(queueSize));
        DAO.updateDuration(String.valueOf(durationMinutes));
    }

    public static String group(String name) throws Exception {
        IumHost.sql("INSERT INTO cwd_group (group_name, lower_group_name, description) VALUES (?, ?, 'test') ON CONFLICT DO NOTHING",
                name, name.toLowerCase());
        return name;
    }

    /** A user (password = name), created if missing, in the given groups only. */
    public static String user(String name, String... groups) throws Exception {
        String n = name.toLowerCase();
        IumHost.sql("INSERT INTO cwd_user (user_name, lower_user_name, first_name, lower_first_name, last_name, lower_last_name,"
                + " display_name, lower_display_name, email_address, lower_email_address, credential)"
                + " VALUES (?, ?, ?, ?, 'Test', 'test', ?, ?, ?, ?, ?) ON CONFLICT DO NOTHING",
                n, n, n, n, n + " Test", n + " test", n + "@example.com", n + "@example.com", n);
        IumHost.sql("INSERT INTO app_user (user_key, lower_user_name) SELECT ?, ? WHERE NOT EXISTS"
                + " (SELECT 1 FROM app_user WHERE lower_user_name = ?)", "key-" + n, n, n);
        IumHost.sql("DELETE FROM cwd_membership WHERE lower_child_name = ?", n);
        for (String g : groups) {
            IumHost.setMember(n, g, true);
        }
        return n;
    }

    /** Records the user's last login minutesAgo minutes ago (the activity the displacement looks at). */
    public static void lastLogin(String user, long minutesAgo) throws Exception {
        IumHost.sql("DELETE FROM cwd_user_attributes WHERE attribute_name = 'login.lastLoginMillis'"
                + " AND user_id = (SELECT id FROM cwd_user WHERE lower_user_name = ?)", user);
        String millis = String.valueOf(System.currentTimeMillis() - minutesAgo * 60_000L);
        IumHost.sql("INSERT INTO cwd_user_attributes (user_id, attribute_name, attribute_value, lower_attribute_value)"
                + " SELECT id, 'login.lastLoginMillis', ?, ? FROM cwd_user WHERE lower_user_name = ?", millis, millis, user);
    }

    @Override
    public void close() {
        DAO.updateIUMGroup(groups);
        DAO.updateIUMGroupDisabled(groupsDisabled);
        DAO.updateQueueSize(queueSize);
        DAO.updateDuration(duration);
    }
}
