// Stand-in for the ActiveObjects plugin's database access: activeobjects 0.8.2's PostgreSQL provider on the host database.
package standin.host.ao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.db.PostgreSQLDatabaseProvider;

import standin.host.HostDatabase;

/**
 * 0.8.2's PostgreSQL provider whose connections come from a small pool on the host database and
 * pass every SQL string through {@link #rewrite(String)}: the plugin's tables and columns are
 * upper-case quoted identifiers, while 0.8.2 and the plugin's where clauses name them unquoted.
 */
final class AoDatabaseProvider extends PostgreSQLDatabaseProvider {

    private static final int MAX_IDLE = 8;
    private static final Pattern NEXTVAL = Pattern.compile("(?i)NEXTVAL\\('([^'\"]+)_seq'\\)");

    private final HostDatabase database;
    private final Set<String> names = ConcurrentHashMap.newKeySet();
    private final Deque<Connection> idle = new ConcurrentLinkedDeque<>();

    AoDatabaseProvider(HostDatabase database) {
        super(database.getUrl(), "", "");
        this.database = database;
    }

    /** Table and column names (upper-case) that the rewriter quotes. */
    void addNames(Iterable<String> upperCaseNames) {
        upperCaseNames.forEach(names::add);
    }

    @Override
    protected Connection getConnectionImpl() throws SQLException {
        // This override replaces the superclass's connection opening. It reuses an idle raw
        // connection while one is open, or else takes a new one from the host database. It then
        // wraps the connection so its SQL is rewritten and close() returns it to the pool.
        Connection raw = idle.pollFirst();
        if (raw == null || raw.isClosed()) {
            raw = database.getConnection();
        }
        return (Connection) proxy(Connection.class, new Rewriting(raw, true));
    }

    @Override
    public void putNull(PreparedStatement statement, int index) throws SQLException {
        statement.setNull(index, Types.NULL);
    }

    @Override
    public void dispose() {
        super.dispose();
        for (Connection c = idle.pollFirst(); c != null; c = idle.pollFirst()) {
            try {
                c.close();
            } catch (SQLException ignored) {
                // already gone
            }
        }
    }

    /** Known names, outside literals and quoted identifiers, become "UPPER"; a serial's sequence name is quoted as PostgreSQL made it. */
    String rewrite(String sql) {
        // Example with AO_X and ID known: select id from ao_x where x = 'ao_x' becomes select "ID"
        // from "AO_X" where x = 'ao_x'.
        Matcher m = NEXTVAL.matcher(sql);
        sql = m.replaceAll(r -> Matcher.quoteReplacement("NEXTVAL('\"" + r.group(1).toUpperCase() + "_seq\"')"));
        StringBuilder out = new StringBuilder(sql.length() + 32);
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
                out.append(sql, i, end);
                i = end;
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_' || sql.charAt(end) == '$')) {
                    end++;
                }
                String word = sql.substring(i, end);
                String upper = word.toUpperCase();
                if (!Character.isDigit(c) && names.contains(upper)) {
                    out.append('"').append(upper).append('"');
                } else {
                    out.append(word);
                }
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(AoDatabaseProvider.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** A connection or statement whose SQL arguments are rewritten; a pooled connection's close() returns it. */
    private final class Rewriting implements InvocationHandler {
        private final Object target;
        private final boolean pooled;
        private boolean closed;

        Rewriting(Object target, boolean pooled) {
            this.target = target;
            this.pooled = pooled;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (pooled && name.equals("close")) {
                if (!closed) {
                    closed = true;
                    release((Connection) target);
                }
                return null;
            }
            if (pooled && name.equals("isClosed")) {
                return closed;
            }
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch") || name.equals("nativeSQL"))) {
                args[0] = rewrite((String) args[0]);
            }
            Object result = call(target, method, args);
            if (name.equals("createStatement")) {
                return proxy(Statement.class, new Rewriting(result, false));
            }
            return result;
        }
    }

    private void release(Connection raw) throws SQLException {
        // Pending work is rolled back before the connection goes back to the pool, and once eight
        // connections are idle a returned one is closed instead.
        if (!raw.getAutoCommit()) {
            raw.rollback();
            raw.setAutoCommit(true);
        }
        if (idle.size() < MAX_IDLE) {
            idle.addFirst(raw);
        } else {
            raw.close();
        }
    }
}
