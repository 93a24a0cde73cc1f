// Stand-in for Jira's DefaultOfBizConnectionFactory (host API): connections to the host database.
package com.atlassian.jira.ofbiz;

import java.sql.Connection;
import java.sql.SQLException;

import org.ofbiz.core.entity.config.DatasourceInfo;

import standin.host.HostDatabase;

public class DefaultOfBizConnectionFactory {

    private static final DefaultOfBizConnectionFactory INSTANCE = new DefaultOfBizConnectionFactory();

    public static DefaultOfBizConnectionFactory getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        return HostDatabase.get().getConnection();
    }

    /** The datasource, whose type name is the product name the JDBC driver reports. */
    public DatasourceInfo getDatasourceInfo() {
        return new DatasourceInfo(() -> {
            try (Connection connection = getConnection()) {
                return connection.getMetaData().getDatabaseProductName();
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot read the database type: " + e.getMessage(), e);
            }
        });
    }
}
