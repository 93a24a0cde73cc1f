// Stand-in for the ActiveObjects plugin (host API ActiveObjects): the plugin's entities on the host database, activeobjects 0.8.2 as the engine.
package standin.host.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.UnderscoreFieldNameConverter;

import standin.host.HostComponent;
import standin.host.HostDatabase;

/**
 * Tables are {@code "AO_B12B14_<TABLE>"} (the {@code @Table} value, or the class name in
 * UPPER_UNDERSCORE) with upper-case quoted columns named after the getters and a serial
 * {@code "ID"} key. {@link #migrate} creates them idempotently; the runner calls it with the
 * descriptor's entities, then {@link #upgrade} with the plugin's upgrade tasks.
 */
@HostComponent
public class HostActiveObjects implements ActiveObjects, AutoCloseable {

    /**
     * This stub uses one fixed prefix, whereas the ActiveObjects plugin derives each plugin's
     * table prefix from a hash of the plugin key.
     */
    static final String TABLE_PREFIX = "AO_B12B14_";

    /** Held strongly: 0.8.2 only sets its level on a logger nothing keeps, so after a GC it logs every statement. */
    private static final Logger AO_LOG = Logger.getLogger("net.java.ao");

    private static final Method SET_CLOSEABLE = setCloseableMethod();

    private final HostDatabase database;
    private final AoDatabaseProvider provider;
    private final EntityManager entityManager;
    private final FieldNameConverter fieldNames = new UnderscoreFieldNameConverter(true);
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
    private volatile boolean initialized;

    public HostActiveObjects() {
        database = HostDatabase.get();
        provider = new AoDatabaseProvider(database);
        entityManager = new EntityManager(provider);
        entityManager.setTableNameConverter(HostActiveObjects::tableName);
        entityManager.setFieldNameConverter(fieldNames);
        AO_LOG.setLevel(Level.OFF);
    }

    static String tableName(Class<? extends RawEntity<?>> type) {
        Table table = type.getAnnotation(Table.class);
        String name = table != null ? table.value() : type.getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2");
        return (TABLE_PREFIX + name).toUpperCase();
    }

    @Override
    @SafeVarargs
    public final synchronized void migrate(Class<? extends RawEntity<?>>... entities) {
        try (Connection c = database.getConnection(); Statement st = c.createStatement()) {
            for (Class<? extends RawEntity<?>> type : entities) {
                String table = tableName(type);
                List<String> names = new ArrayList<>(List.of(table, "ID"));
                st.execute("CREATE TABLE IF NOT EXISTS " + quote(table) + " (\"ID\" SERIAL PRIMARY KEY)");
                for (Method getter : type.getMethods()) {
                    if (isColumn(getter)) {
                        String column = fieldNames.getName(getter);
                        names.add(column);
                        st.execute("ALTER TABLE " + quote(table) + " ADD COLUMN IF NOT EXISTS " + quote(column) + " " + sqlType(getter));
                    }
                }
                Indexes indexes = type.getAnnotation(Indexes.class);
                for (Index index : indexes == null ? new Index[0] : indexes.value()) {
                    List<String> columns = new ArrayList<>();
                    for (String methodName : index.methodNames()) {
                        columns.add(quote(fieldNames.getName(type.getMethod(methodName))));
                    }
                    String indexName = ("IX_" + table.substring(TABLE_PREFIX.length()) + "_" + index.name()).toUpperCase();
                    st.execute("CREATE INDEX IF NOT EXISTS " + quote(indexName) + " ON " + quote(table) + " (" + String.join(", ", columns) + ")");
                }
                provider.addNames(names);
            }
        } catch (SQLException | NoSuchMethodException e) {
            throw new IllegalStateException("Cannot migrate the entities: " + e.getMessage(), e);
        }
        initialized = true;
    }

    /** Runs, in version order, each task whose model version is newer than the stored one, and stores it. */
    public synchronized void upgrade(List<ActiveObjectsUpgradeTask> tasks) {
        List<ActiveObjectsUpgradeTask> sorted = new ArrayList<>(tasks);
        sorted.sort(Comparator.comparing(task -> task.getModelVersion().toString(), HostActiveObjects::compareVersions));
        try (Connection c = database.getConnection()) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS standin_ao_model_version (prefix VARCHAR(64) PRIMARY KEY, model_version VARCHAR(64) NOT NULL)");
            }
            String current = "0";
            try (PreparedStatement ps = c.prepareStatement("SELECT model_version FROM standin_ao_model_version WHERE prefix = ?")) {
                ps.setString(1, TABLE_PREFIX);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        current = rs.getString(1);
                    }
                }
            }
            for (ActiveObjectsUpgradeTask task : sorted) {
                String version = task.getModelVersion().toString();
                if (compareVersions(version, current) > 0) {
                    task.upgrade(ModelVersion.valueOf(current), this);
                    try (PreparedStatement ps = c.prepareStatement("INSERT INTO standin_ao_model_version (prefix, model_version) VALUES (?, ?) "
                            + "ON CONFLICT (prefix) DO UPDATE SET model_version = EXCLUDED.model_version")) {
                        ps.setString(1, TABLE_PREFIX);
                        ps.setString(2, version);
                        ps.executeUpdate();
                    }
                    current = version;
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot run the upgrade tasks: " + e.getMessage(), e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        List<DBParam> values = new ArrayList<>();
        params.forEach((field, value) -> {
            if (value != null) {
                values.add(new DBParam(field, value));
            }
        });
        try {
            return wrap(type, entityManager.create(type, values.toArray(new DBParam[0])));
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        T[] found = find(type, Query.select().where("ID = ?", key));
        return found.length == 0 ? null : found[0];
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            T[] found = entityManager.find(type, query);
            T[] result = (T[]) Array.newInstance(type, found.length);
            for (int i = 0; i < found.length; i++) {
                result[i] = wrap(type, found[i]);
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot find " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        RawEntity<?>[] unwrapped = new RawEntity<?>[entities.length];
        for (int i = 0; i < entities.length; i++) {
            unwrapped[i] = (RawEntity<?>) unwrap(entities[i]);
        }
        try {
            entityManager.delete(unwrapped);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot delete: " + e.getMessage(), e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        String sql = "DELETE FROM " + tableName((Class<? extends RawEntity<?>>) (Class<?>) type) + " WHERE " + criteria;
        try (Connection c = provider.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                Object value = parameters[i];
                ps.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot delete from " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Runs the callback on this thread's connection in one transaction: committed when it returns,
     * rolled back on any Throwable. A nested call joins the running transaction.
     */
    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (Boolean.TRUE.equals(inTransaction.get())) {
            return callback.doInTransaction();
        }
        Connection c;
        try {
            c = provider.getConnection();
            SET_CLOSEABLE.invoke(c, false);
            c.setAutoCommit(false);
        } catch (SQLException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start a transaction: " + e.getMessage(), e);
        }
        inTransaction.set(true);
        try {
            T result = callback.doInTransaction();
            c.commit();
            return result;
        } catch (Throwable t) {
            try {
                c.rollback();
            } catch (SQLException e) {
                t.addSuppressed(e);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IllegalStateException("Transaction failed: " + t.getMessage(), t);
        } finally {
            inTransaction.remove();
            try {
                c.setAutoCommit(true);
                SET_CLOSEABLE.invoke(c, true);
                c.close();
            } catch (SQLException | ReflectiveOperationException e) {
                AO_LOG.log(Level.SEVERE, "Cannot end the transaction", e);
            }
        }
    }

    @Override
    public ActiveObjectsModuleMetaData moduleMetaData() {
        return new ActiveObjectsModuleMetaData() {
            @Override
            public boolean isInitialized() {
                return initialized;
            }

            @Override
            public DatabaseType getDatabaseType() {
                // This stub always reports PostgreSQL, since it only runs on that database, while
                // the ActiveObjects plugin reports whichever database the host actually uses.
                return DatabaseType.POSTGRESQL;
            }
        };
    }

    @Override
    public void close() {
        provider.dispose();
    }

    private static boolean isColumn(Method method) {
        String name = method.getName();
        return method.getParameterCount() == 0 && method.getReturnType() != void.class
                && !method.getDeclaringClass().getName().startsWith("net.java.ao.")
                && (name.startsWith("get") || name.startsWith("is"));
    }

    private static String sqlType(Method getter) {
        Class<?> type = getter.getReturnType();
        if (type == String.class) {
            StringLength length = getter.getAnnotation(StringLength.class);
            if (length != null && length.value() == StringLength.UNLIMITED) {
                return "TEXT";
            }
            return "VARCHAR(" + (length == null ? 255 : length.value()) + ")";
        }
        // a primitive getter has no null: its column defaults to 0 / false
        if (type == int.class || type == Integer.class) {
            return type.isPrimitive() ? "INTEGER DEFAULT 0" : "INTEGER";
        }
        if (type == long.class || type == Long.class) {
            return type.isPrimitive() ? "BIGINT DEFAULT 0" : "BIGINT";
        }
        if (type == boolean.class || type == Boolean.class) {
            return type.isPrimitive() ? "BOOLEAN DEFAULT FALSE" : "BOOLEAN";
        }
        if (Date.class.isAssignableFrom(type)) {
            return "TIMESTAMP";
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName() + " of " + getter);
    }

    private static String quote(String identifier) {
        return '"' + identifier + '"';
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i].trim()) : 0;
            long q = i < y.length ? Long.parseLong(y[i].trim()) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static Method setCloseableMethod() {
        try {
            Method method = Class.forName("net.java.ao.DelegateConnection").getMethod("setCloseable", boolean.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity behind a proxy, or the object itself. */
    private static Object unwrap(Object entity) {
        if (entity != null && Proxy.isProxyClass(entity.getClass()) && Proxy.getInvocationHandler(entity) instanceof PrimitiveDefaults) {
            return ((PrimitiveDefaults) Proxy.getInvocationHandler(entity)).entity;
        }
        return entity;
    }

    @SuppressWarnings("unchecked")
    private static <T> T wrap(Class<T> type, T entity) {
        return entity == null ? null : (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new PrimitiveDefaults(entity));
    }

    /** Forwards to 0.8.2's entity; a primitive getter of a NULL column gives 0/false instead of failing. */
    private static final class PrimitiveDefaults implements InvocationHandler {
        private final Object entity;

        PrimitiveDefaults(Object entity) {
            this.entity = entity;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("equals") && args != null && args.length == 1) {
                return entity.equals(unwrap(args[0]));
            }
            // 0.8.2's own proxy would unbox the null; its handler gives the value as it is.
            Object result = Proxy.getInvocationHandler(entity).invoke(entity, method, args);
            Class<?> type = method.getReturnType();
            if (result == null && type.isPrimitive() && type != void.class) {
                return type == boolean.class ? Boolean.FALSE : Array.get(Array.newInstance(type, 1), 0);
            }
            return result;
        }
    }
}
