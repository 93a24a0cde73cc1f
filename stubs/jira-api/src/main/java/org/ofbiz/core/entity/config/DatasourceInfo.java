// Stand-in for org.ofbiz.core.entity.config.DatasourceInfo (host API).
package org.ofbiz.core.entity.config;

import org.ofbiz.core.entity.jdbc.dbtype.DatabaseType;

/** The host's datasource description. */
public class DatasourceInfo {
    private final DatabaseType databaseType;

    public DatasourceInfo(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public DatabaseType getDatabaseTypeFromJDBCConnection() {
        return databaseType;
    }
}
