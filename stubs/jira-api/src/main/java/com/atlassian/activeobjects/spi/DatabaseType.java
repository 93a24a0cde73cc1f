// Stand-in for the ActiveObjects database type (host API).
package com.atlassian.activeobjects.spi;

public enum DatabaseType {
    MS_SQL,
    MYSQL,
    ORACLE,
    POSTGRESQL
}
