/*
 * Runs per-database SQL scripts that create, drop or check indexes, and reports the database's
 * identity. Each public index operation asks ActiveObjects for the database type and picks the
 * matching classpath script, falling back to the unknown variant. It splits that script into one
 * statement per line and hands it to runner or runnerWithResult. Those methods substitute the
 * current schema and database names and execute each line on a fresh connection from the OfBiz
 * connection factory. Database type, schema name, database name and DbInfo are cached in fields
 * after their first successful lookup and never cleared.
 */
package de.landevex.jira.addon.IUM.config;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DBEngine {

    private static final Logger LOG = LoggerFactory.getLogger(DBEngine.class);


    /**
     * Classpath paths resolved from the root by Class.getResourceAsStream because of the leading
     * slash; each script is read line by line, so every statement must fit on one line.
     */
    public static final String CREATE_MYSQL_INDEXES = "/sql/create/mysql_indexes.sql";
    public static final String CREATE_SQLSERVER_INDEXES = "/sql/create/sqlserver_indexes.sql";
    public static final String CREATE_ORACLE_INDEXES = "/sql/create/oracle_indexes.sql";
    public static final String CREATE_POSTGRESQL_INDEXES = "/sql/create/postgresql_indexes.sql";
    public static final String CREATE_UNKNOWN_INDEXES = "/sql/create/unknown_indexes.sql";

    public static final String DROP_MYSQL_INDEXES = "/sql/drop/mysql_indexes.sql";
    public static final String DROP_SQLSERVER_INDEXES = "/sql/drop/sqlserver_indexes.sql";
    public static final String DROP_ORACLE_INDEXES = "/sql/drop/oracle_indexes.sql";
    public static final String DROP_POSTGRESQL_INDEXES = "/sql/drop/postgresql_indexes.sql";
    public static final String DROP_UNKNOWN_INDEXES = "/sql/drop/unknown_indexes.sql";

    /**
     * The select scripts feed runnerWithResult, whose status reports whether the queries found or
     * changed rows.
     */
    public static final String SELECT_MYSQL_INDEXES = "/sql/select/mysql_indexes.sql";
    public static final String SELECT_SQLSERVER_INDEXES = "/sql/select/sqlserver_indexes.sql";
    public static final String SELECT_ORACLE_INDEXES = "/sql/select/oracle_indexes.sql";
    public static final String SELECT_POSTGRESQL_INDEXES = "/sql/select/postgresql_indexes.sql";
    public static final String SELECT_UNKNOWN_INDEXES = "/sql/select/unknown_indexes.sql";


    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    @ComponentImport
    private final ActiveObjects activeObjects;
    /**
     * Lazily filled caches: each is set on the first successful lookup and reused for the life of
     * this component; a failed lookup leaves null, so the next call tries again.
     */
    private DbInfo dbInfo = null;
    private DatabaseType databaseType = null;
    private String currentSchema = null;
    private String currentDatabase = null;


    /**
     * Source of every connection used here; the methods that open a connection also close it.
     */
    private final DefaultOfBizConnectionFactory connectionFactory = DefaultOfBizConnectionFactory.getInstance();


    public DBEngine(JiraAuthenticationContext jiraAuthenticationContext, ActiveObjects activeObjects) {

        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.activeObjects = activeObjects;
    }


    /**
     * Asks ActiveObjects once and caches the result; later calls return the field, so a null
     * answer would be requested again each time.
     */
    public DatabaseType getDatabaseType() {
        if (this.databaseType != null) return this.databaseType;

        this.databaseType = this.activeObjects.moduleMetaData().getDatabaseType();
        return this.databaseType;
    }

    /**
     * Chooses the create script by database type and runs it; any failure, including one thrown by
     * runner, is logged and rethrown as an SQLException wrapping the cause. A missing script
     * yields an empty list, which runner reports as status false with "No SQL found ".
     */
    public ResultOperation createIndexes() throws SQLException {

        try {
            DatabaseType dbType = getDatabaseType();
            List<String> sql = null;
            if (isMySQL(dbType)) {
                sql = loadResourceAsList(CREATE_MYSQL_INDEXES);
            } else if (isPostgres(dbType)) {
                sql = loadResourceAsList(CREATE_POSTGRESQL_INDEXES);

            } else if (isSqlserver(dbType)) {
                sql = loadResourceAsList(CREATE_SQLSERVER_INDEXES);

            } else if (isOracle(dbType)) {
                sql = loadResourceAsList(CREATE_ORACLE_INDEXES);
            } else {
                sql = loadResourceAsList(CREATE_UNKNOWN_INDEXES);
            }
            return runner(sql);
        } catch (Exception e) {
            LOG.error("Error creating indexes: " + e.getMessage(), e);
            throw new SQLException("Error creating indexes: " + e.getMessage(), e);
        }


    }
    /**
     * Same flow as createIndexes with the drop scripts; individual failing statements do not throw
     * but turn the returned status false.
     */
    public ResultOperation dropIndexes() throws SQLException {

        try {
            DatabaseType dbType = getDatabaseType();
            List<String> sql = null;
            if (isMySQL(dbType)) {
                sql = loadResourceAsList(DROP_MYSQL_INDEXES);
            } else if (isPostgres(dbType)) {
                sql = loadResourceAsList(DROP_POSTGRESQL_INDEXES);

            } else if (isSqlserver(dbType)) {
                sql = loadResourceAsList(DROP_SQLSERVER_INDEXES);

            } else if (isOracle(dbType)) {
                sql = loadResourceAsList(DROP_ORACLE_INDEXES);
            } else {
                sql = loadResourceAsList(DROP_UNKNOWN_INDEXES);
            }
            return runner(sql);
        } catch (Exception e) {
            LOG.error("Error creating indexes: " + e.getMessage(), e);
            throw new SQLException("Error creating indexes: " + e.getMessage(), e);
        }


    }

    /**
     * Same flow with the select scripts, but through runnerWithResult, so the status tells whether
     * the last executed query returned a row or updated one.
     */
    public ResultOperation checkIndexes() throws SQLException {

        try {
            DatabaseType dbType = getDatabaseType();
            List<String> sql = null;

            if (isMySQL(dbType)) {
                sql = loadResourceAsList(SELECT_MYSQL_INDEXES);
            } else if (isPostgres(dbType)) {
                sql = loadResourceAsList(SELECT_POSTGRESQL_INDEXES);

            } else if (isSqlserver(dbType)) {
                sql = loadResourceAsList(SELECT_SQLSERVER_INDEXES);

            } else if (isOracle(dbType)) {
                sql = loadResourceAsList(SELECT_ORACLE_INDEXES);
            } else {
                sql = loadResourceAsList(SELECT_UNKNOWN_INDEXES);
            }
            return runnerWithResult(sql);
        } catch (Exception e) {
            LOG.error("Error checking indexes: " + e.getMessage(), e);
            throw new SQLException("Error checking indexes: " + e.getMessage(), e);
        }


    }

    /**
     * Builds DbInfo from the connection's catalog, the cached schema and database names and the
     * type name, then caches it; once it is cached, no connection is opened.
     */
    public DbInfo getDatabaseInfo() throws SQLException {

        if (dbInfo != null) return dbInfo;
        try {
            // This connection is used only for conn.getCatalog(); getCurrentSchema and
            // getCurrentDatabase open their own.
            Connection conn = getConnection();

            DatabaseType dbType = getDatabaseType();
            DbInfo dbInfo = new DbInfo();
            try {

                String currentSchema = dbType == DatabaseType.ORACLE ? conn.getMetaData().getUserName() : getCurrentSchema();

                dbInfo.setCatalog(conn.getCatalog());
                dbInfo.setSchema(getCurrentSchema());
                dbInfo.setName(getCurrentDatabase());
                dbInfo.setType(dbType.name());
                // The cache is assigned only after all setters succeed, so a failure leaves it
                // null for the next call.
                this.dbInfo = dbInfo;
            } catch (Throwable e) {
                if (conn != null) {
                    try {

                        // Closing here and nulling the variable keeps the finally block from
                        // closing the same connection twice; a close error is attached to the
                        // original as suppressed.
                        conn.close();
                        conn = null;
                    } catch (Throwable ex) {
                        LOG.error("Error closing connection" + ex.getMessage(), ex);
                        e.addSuppressed(ex);
                    }
                }
                throw new SQLException(e);

            } finally {
                if (conn != null) {
                    try {

                        conn.close();

                    } catch (Throwable ex) {
                        LOG.error("Error closing connection" + ex.getMessage(), ex);
                    }
                }
            }
            return dbInfo;
        } catch (SQLException | DataAccessException e) {

            // Any SQLException from the steps above, including the one wrapping a caught
            // Throwable, is wrapped once more with this message.
            throw new SQLException("Error obtaining tables ", e);
        }
    }


    /**
     * Executes each line as its own statement on one connection and collects a log of successes
     * and errors in the message. Status starts true and turns false on any failing statement or
     * close failure, but the loop continues past failures; only failing to get the connection
     * throws. For example, the lines "-- note", "", "CREATE ..." and a failing "DROP ..." run two
     * statements and return status false, with both outcomes in the message.
     */
    public ResultOperation  runner(List<String> sqls) throws SQLException {
        StringBuffer sb = new StringBuffer();
        ResultOperation resultOperation = new ResultOperation();
        // These names are looked up before the null check, so even an empty list may open
        // connections to fill the caches.
        String currentSchema = getCurrentSchema();
        String currentDatabase = getCurrentDatabase();
        if (null != sqls && !sqls.isEmpty()) {
            Connection connection = null;
            try {
                resultOperation.setStatus(true);
                connection = connectionFactory.getConnection();
                for (String sql : sqls) {
                    // Blank lines and lines starting with -- are skipped; a comment must start at
                    // the first column, since the line is not trimmed.
                    if (StringUtils.isEmpty(sql)) continue;
                    if (sql.startsWith("--")) continue;
                    LOG.debug("SQL - " + sql);
                    try (Statement stmt = connection.createStatement()) {
                        // Placeholders are substituted per line; if a name lookup returned null,
                        // replace throws and the line is recorded as failed.
                        sql = sql.replace("{schema}", currentSchema);
                        sql = sql.replace("{database}", currentDatabase);
                        stmt.execute(sql);
                        sb.append("Successful executing sql ").append(sql);
                    } catch (Exception e) {
                        resultOperation.setStatus(false);
                        LOG.error("Error executing sql " + sql + " " + e.getMessage(), e);
                        sb.append("Error executing sql ").append(sql).append(" ").append(e.getMessage());
                    }
                }
            } catch (Exception e) {
                LOG.error("Error executing sql " + e.getMessage(), e);
                throw new SQLException("Error executing sql " + e.getMessage(), e);
            } finally {
                try {
                    if (null != connection) {
                        connection.close();
                    }
                } catch (SQLException e) {
                    resultOperation.setStatus(false);
                    LOG.error("Error closing connection" + e.getMessage(), e);
                }
            }

            resultOperation.setMessage(sb.toString());
            return resultOperation;
        } else {
            // A null or empty list is not an error: it returns status false with "No SQL found "
            // and never opens a connection.
            resultOperation.setStatus(false);
            resultOperation.setMessage("No SQL found ");
            return resultOperation;
        }

    }
    /**
     * Same loop as runner, but each successful statement overwrites the status instead of only
     * lowering it, so the final status belongs to the last executed line. For example, a failing
     * first query (false) followed by a query returning a row (true) ends with status true; the
     * reverse order ends false.
     */
    public ResultOperation  runnerWithResult(List<String> sqls) throws SQLException {
        StringBuffer sb = new StringBuffer();
        ResultOperation resultOperation = new ResultOperation();
        String currentSchema = getCurrentSchema();
        String currentDatabase = getCurrentDatabase();
        if (null != sqls && !sqls.isEmpty()) {
            Connection connection = null;
            try {
                resultOperation.setStatus(true);
                connection = connectionFactory.getConnection();
                for (String sql : sqls) {
                    if (StringUtils.isEmpty(sql)) continue;
                    if (sql.startsWith("--")) continue;
                    LOG.debug("SQL - " + sql);
                    try (Statement stmt = connection.createStatement()) {
                        sql = sql.replace("{schema}", currentSchema);
                        sql = sql.replace("{database}", currentDatabase);
                        boolean retVal = stmt.execute(sql);
                        // status reflects whether the statement affected or returned any row
                        if (!retVal) {
                            resultOperation.setStatus(stmt.getUpdateCount() >= 1);
                        } else {
                            try(ResultSet resultSet = stmt.getResultSet()){
                                // Only the presence of a first row is checked; the result set is
                                // closed right after.
                                resultOperation.setStatus(resultSet.next());
                            }
                        }
                        sb.append("Successful executing sql ").append(sql);
                    } catch (Exception e) {
                        resultOperation.setStatus(false);
                        LOG.error("Error executing sql " + sql + " " + e.getMessage(), e);
                        sb.append("Error executing sql ").append(sql).append(" ").append(e.getMessage());
                    }
                }
            } catch (Exception e) {
                LOG.error("Error executing sql " + e.getMessage(), e);
                throw new SQLException("Error executing sql " + e.getMessage(), e);
            } finally {
                try {
                    if (null != connection) {
                        connection.close();
                    }
                } catch (SQLException e) {
                    resultOperation.setStatus(false);
                    LOG.error("Error closing connection" + e.getMessage(), e);
                }
            }

            resultOperation.setMessage(sb.toString());
            return resultOperation;
        } else {
            resultOperation.setStatus(false);
            resultOperation.setMessage("No SQL found ");
            return resultOperation;
        }

    }

    /**
     * Wraps any failure from the factory, runtime exceptions included, in an SQLException; the
     * caller owns the returned connection and must close it.
     */
    protected Connection getConnection() throws SQLException {

        try {
            return connectionFactory.getConnection();
        } catch (Exception e) {
            throw new SQLException("Error obtaining new connection to database: ", e);
        }


    }

    /**
     * Returns null for MySQL; for other types it walks every catalog the metadata lists and keeps
     * the last one, or null if there are none.
     */
    private String getCatalog(final DatabaseMetaData metadata)
            throws SQLException {
        String catalog = null;

        DatabaseType databaseType = getDatabaseType();
        if (!DBEngine.isMySQL(databaseType)) {
            final ResultSet catalogs = metadata.getCatalogs();
            while (catalogs.next()) {

                catalog = catalogs.getString(1);
            }
        }
        return catalog;
    }

    private static String CURRENT_SCHEMA_PostgreSQL = "SELECT current_schema()";
    private static String CURRENT_SCHEMA_Oracle = "SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') FROM dual";
    private static String CURRENT_SCHEMA_SQL_Server = "SELECT SCHEMA_NAME()";
    private static String CURRENT_SCHEMA_MySQL = "SELECT DATABASE()";

    /**
     * Runs a type-specific one-row query for the current schema and caches the first column of the
     * first row. The default branch reuses the PostgreSQL query for any other type. Errors are
     * printed to standard error and yield null, as does an empty result; null is not cached, so
     * the query runs again next time.
     */
    public String getCurrentSchema() {
        if (null != this.currentSchema) return this.currentSchema;
        DatabaseType databaseType = getDatabaseType();
        String sql = null;
        switch (databaseType) {
            case POSTGRESQL:
                sql = CURRENT_SCHEMA_PostgreSQL;
                break;
            case ORACLE:
                sql = CURRENT_SCHEMA_Oracle;
                break;
            case MS_SQL:
                sql = CURRENT_SCHEMA_SQL_Server;
                break;
            case MYSQL:
                sql = CURRENT_SCHEMA_MySQL;
                break;

            default:
                sql = CURRENT_SCHEMA_PostgreSQL;
                break;
        }

        try (Connection conn = connectionFactory.getConnection()) {

            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    this.currentSchema = rs.getString(1);
                    return this.currentSchema;
                }
                return null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String CURRENT_DATABASE_PostgreSQL = "SELECT current_database()";
    private static String CURRENT_DATABASE_MySQL = "SELECT DATABASE()";
    private static String CURRENT_DATABASE_SQL_Server = "SELECT DB_NAME()";
    private static String CURRENT_DATABASE_Oracle = "SELECT ora_database_name FROM dual";

    /**
     * Same pattern as getCurrentSchema, with queries for the database name; MySQL uses the same
     * DATABASE() query for both names.
     */
    public String getCurrentDatabase() {

        if (null != this.currentDatabase) return this.currentDatabase;
        DatabaseType databaseType = getDatabaseType();
        String sql = null;
        switch (databaseType) {
            case POSTGRESQL:
                sql = CURRENT_DATABASE_PostgreSQL;
                break;
            case ORACLE:
                sql = CURRENT_DATABASE_Oracle;
                break;
            case MS_SQL:
                sql = CURRENT_DATABASE_SQL_Server;
                break;
            case MYSQL:
                sql = CURRENT_DATABASE_MySQL;
                break;

            default:
                sql = CURRENT_DATABASE_PostgreSQL;
                break;
        }

        try (Connection conn = connectionFactory.getConnection()) {

            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    this.currentDatabase = rs.getString(1);
                    return this.currentDatabase;
                }
                return null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;


    }




    /**
     * These helpers compare enum identity, so a null type matches none of them and falls through
     * to the unknown scripts.
     */
    public static boolean isOracle(DatabaseType dbType) {

        return DatabaseType.ORACLE == dbType;
    }

    public static boolean isPostgres(DatabaseType dbType) {
        return DatabaseType.POSTGRESQL == dbType;
    }

    public static boolean isMySQL(DatabaseType dbType) {
        return DatabaseType.MYSQL == dbType;
    }

    public static boolean isSqlserver(DatabaseType dbType) {
        return DatabaseType.MS_SQL == dbType;
    }

    /**
     * Reads a classpath resource into one buffer, appending a newline after each line. Read errors
     * are logged, not thrown, so a missing resource returns an empty buffer and a failure midway
     * returns what was read so far.
     */
    public static StringBuffer loadResourceName(String resourceName) {
        StringBuffer stringBuffer = new StringBuffer();
        try (InputStream in = DBEngine.class.getResourceAsStream(resourceName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))
        ) {
            reader.lines().forEach(line -> {

                stringBuffer.append(line);
                stringBuffer.append("\n");

            });



        } catch (Exception e) {
            LOG.error("Exception:" + e.getMessage(), e);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("ResourceName: {} value {}", resourceName, stringBuffer.toString());
        }
        return stringBuffer;
    }

    /**
     * Returns the resource's lines as list elements without trimming; errors are logged and give
     * the lines read so far, so a missing resource gives an empty list.
     */
    private static List<String> loadResourceAsList(String resourceName) {
        List<String> lines = new ArrayList<>();
        try (InputStream in = DBEngine.class.getResourceAsStream(resourceName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))
        ) {
            reader.lines().forEach(line -> {

                lines.add(line);

            });



        } catch (Exception e) {
            LOG.error("Exception:" + e.getMessage(), e);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("ResourceName: {} value {}", resourceName, String.join(",", lines));
        }
        return lines;
    }

}
