// Stand-in for pocketknife's DatabaseAccessor (host API): runs callbacks on a host database connection in one transaction.
package standin.host.pocketknife;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;

import standin.host.HostComponent;
import standin.host.HostDatabase;

/** Each run gets its own connection: committed when the callback returns, rolled back when it throws. */
@HostComponent
public class HostDatabaseAccessor implements DatabaseAccessor {

    @Override
    public <T> T run(Function<DatabaseConnection, T> callback) {
        try (Connection connection = HostDatabase.get().getConnection()) {
            connection.setAutoCommit(false);
            try {
                T result = callback.apply(new HostDatabaseConnection(connection));
                connection.commit();
                return result;
            } catch (RuntimeException | Error e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Database access failed: " + e.getMessage(), e);
        }
    }
}
