// Stand-in for com.atlassian.pocketknife.api.querydsl.DatabaseConnection (host API).
package com.atlassian.pocketknife.api.querydsl;

import com.atlassian.pocketknife.api.querydsl.configuration.DialectProvider;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.sql.Connection;

public interface DatabaseConnection {
    <T> SQLQuery<T> select(Expression<T> expression);

    SQLQuery<Tuple> select(Expression<?>... expressions);

    SQLDeleteClause delete(RelationalPath<?> entity);

    SQLUpdateClause update(RelationalPath<?> entity);

    Connection getJdbcConnection();

    DialectProvider.Config getDialectConfig();
}
