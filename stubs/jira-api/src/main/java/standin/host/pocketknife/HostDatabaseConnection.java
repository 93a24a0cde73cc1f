// Stand-in for pocketknife's DatabaseConnection (host API): a JDBC connection with a querydsl query factory.
package standin.host.pocketknife;

import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.atlassian.pocketknife.api.querydsl.configuration.DialectProvider;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.sql.Connection;
import java.sql.SQLException;

/** Queries on PostgreSQL templates with quoted identifiers, so table and column names keep their case. */
class HostDatabaseConnection implements DatabaseConnection {

    /**
     * The templates are always PostgreSQL, whatever database the connection reaches, while
     * pocketknife picks the dialect from the connection's database.
     */
    private static final Configuration CONFIGURATION = new Configuration(PostgreSQLTemplates.builder().quote().build());

    private final Connection connection;
    private final SQLQueryFactory queryFactory;

    HostDatabaseConnection(Connection connection) {
        this.connection = connection;
        this.queryFactory = new SQLQueryFactory(CONFIGURATION, () -> connection);
    }

    @Override
    public <T> SQLQuery<T> select(Expression<T> expression) {
        return queryFactory.select(expression);
    }

    @Override
    public SQLQuery<Tuple> select(Expression<?>... expressions) {
        return queryFactory.select(expressions);
    }

    @Override
    public SQLDeleteClause delete(RelationalPath<?> entity) {
        return queryFactory.delete(entity);
    }

    @Override
    public SQLUpdateClause update(RelationalPath<?> entity) {
        return queryFactory.update(entity);
    }

    @Override
    public Connection getJdbcConnection() {
        return connection;
    }

    /** The dialect's database: the JDBC driver's name. */
    @Override
    public DialectProvider.Config getDialectConfig() {
        return () -> () -> {
            try {
                return connection.getMetaData().getDriverName();
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot read the driver name: " + e.getMessage(), e);
            }
        };
    }
}
