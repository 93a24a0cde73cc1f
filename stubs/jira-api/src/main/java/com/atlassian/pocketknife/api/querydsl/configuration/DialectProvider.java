// Stand-in for com.atlassian.pocketknife.api.querydsl.configuration.DialectProvider (host API).
package com.atlassian.pocketknife.api.querydsl.configuration;

public interface DialectProvider {

    interface Config {
        DatabaseInfo getDatabaseInfo();
    }

    interface DatabaseInfo {
        String getDriverName();
    }
}
