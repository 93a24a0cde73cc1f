// Stand-in for com.atlassian.pocketknife.api.querydsl.DatabaseAccessor (host API).
package com.atlassian.pocketknife.api.querydsl;

import java.util.function.Function;

public interface DatabaseAccessor {
    <T> T run(Function<DatabaseConnection, T> callback);
}
