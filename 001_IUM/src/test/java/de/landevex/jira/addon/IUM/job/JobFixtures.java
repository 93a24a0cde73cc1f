package de.landevex.jira.addon.IUM.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.config.DAO;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;
import javax.ws.rs.core.Response;
import standin.host.RequestScope;

/** Test data for the job tests: own users, groups and NAV_USER rows; the group pair saved and restored. */
public final class JobFixtures {

    private final String groups = DAO.getIUMGroups();
    private final String disabled = DAO.getIUMGroupsDisabled();
    private final String queue = DAO.getQueueSize();

    /** Keeps the current group pair and queue sizes for {@link #restore()}. */
    public static JobFixtures save() throws Exception {
        IumHost.start();
        return new JobFixtures();
    }

    public void restore() {
        DAO.updateIUMGroup(groups);
        DAO.updateIUMGroupDisabled(disabled);
        DAO.updateQueueSize(queue);
    }

    public static void pair(String enabled, String disabled, String queueSize) {
        DAO.updateIUMGroup(enabled);
        DAO.updateIUMGroupDisabled(disabled);
        DAO.updateQueueSize(queueSize);
    }

    public static void users(String... names) throws Exception {
        for (String n : names) {
            IumHost.sql("INSERT INTO cwd_user (user_name, lower_user_name, first_name, lower_first_name, last_name, lower_last_name,"
                    + " display_name, lower_display_name, email_address, lower_email_address, credential)"
                    + " SELECT ?, ?, ?, ?, 'Test', 'test', ?, ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM cwd_user WHERE lower_user_name = ?)",
                    n, n.toLowerCase(), n, n.toLowerCase(), n, n.toLowerCase(), n + "@example.com", n.toLowerCase() + "@example.com", n, n.toLowerCase());
            IumHost.sql("INSERT INTO app_user (user_key, lower_user_name) SELECT 'JIRAUSER-' || ?, ?"
                    + " WHERE NOT EXISTS (SELECT 1 FROM app_user WHERE lower_user_name = ?)", n.toLowerCase(), n.toLowerCase(), n.toLowerCase());
        }
        RequestScope.clear();
    }

    /** Creates the group if missing and makes exactly the given users its members. */
    public static void group(String name, String... members) throws Exception {
        IumHost.sql("INSERT INTO cwd_group (group_name, lower_group_name, description) SELECT ?, ?, 'Test group'"
                + " WHERE NOT EXISTS (SELECT 1 FROM cwd_group WHERE lower_group_name = ?)", name, name.toLowerCase(), name.toLowerCase());
        IumHost.sql("DELETE FROM cwd_membership WHERE lower_parent_name = ?", name.toLowerCase());
        RequestScope.clear();
        for (String m : members) {
            IumHost.setMember(m, name, true);
        }
    }

    /** A NAV_USER row: last access the given minutes ago. */
    public static void navUser(String user, long minutesAgo, String sessionId) throws Exception {
        IumHost.sql("DELETE FROM \"AO_B12B14_NAV_USER\" WHERE lower(\"USER_NAME\") = ?", user.toLowerCase());
        Timestamp ts = new Timestamp(System.currentTimeMillis() - minutesAgo * 60_000L);
        IumHost.sql("INSERT INTO \"AO_B12B14_NAV_USER\" (\"USER_NAME\", \"LAST_ACCESS_TIME\", \"CREATION_TIME\", \"SESSION_ID\", \"REQUEST_COUNT\")"
                + " VALUES (?, ?, ?, ?, 1)", user, ts, ts, sessionId);
    }

    /** POST {base}/runnow as admin, then {base}/jobcheck until the run is over; returns the jobcheck body. */
    public static String runNow(String base) throws Exception {
        HttpResponse<String> r = IumHost.rest("POST", "/rest/IUM/latest/" + base + "/runnow", "admin", null);
        assertEquals(200, r.statusCode(), r.body());
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            r = IumHost.rest("GET", "/rest/IUM/latest/" + base + "/jobcheck", "admin", null);
            if (!r.body().contains("\"processing\"")) {
                assertEquals(200, r.statusCode(), r.body());
                RequestScope.clear();
                return r.body();
            }
        }
        throw new AssertionError(base + " still processing");
    }

    /** {base} answers a user who is no Jira administrator with 403, and a GET on start, stop, runnow and the given paths with 405. */
    public static void adminOnly(String base, String... posts) throws Exception {
        assertEquals(403, IumHost.rest("GET", "/rest/IUM/latest/" + base + "/config", "alice", null).statusCode());
        assertEquals(403, IumHost.rest("POST", "/rest/IUM/latest/" + base + "/runnow", "alice", null).statusCode());
        for (String path : Stream.concat(Stream.of("start", "stop", "runnow"), Stream.of(posts)).toArray(String[]::new)) {
            assertEquals(405, IumHost.rest("GET", "/rest/IUM/latest/" + base + "/" + path, "alice", null).statusCode(), path);
        }
    }

    /** Two run-nows in a row start one run: /jobcheck answers "processing" until its results are saved, then those results; five times. */
    public static void runNowTwice(Supplier<Response> runNow, Supplier<Response> jobCheck) throws Exception {
        for (int i = 0; i < 5; i++) {
            int saved = IumHost.sql("SELECT 1 FROM \"AO_B12B14_JOB_RESULT\"").size();
            runNow.get();
            runNow.get();
            Object result = jobCheck.get().getEntity();
            for (int k = 0; k < 200 && "{\"message\":\"processing\"}".equals(result); k++) {
                Thread.sleep(50);
                result = jobCheck.get().getEntity();
            }
            assertNotNull(result, "a run that has not begun is reported as done");
            assertEquals(saved + ((List<?>) result).size(), IumHost.sql("SELECT 1 FROM \"AO_B12B14_JOB_RESULT\"").size(), "one run only");
        }
        RequestScope.clear();
    }
}
