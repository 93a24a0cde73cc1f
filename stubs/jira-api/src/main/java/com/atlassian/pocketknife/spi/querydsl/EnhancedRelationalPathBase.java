// Stand-in for com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase (host API).
package com.atlassian.pocketknife.spi.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

/** A table path whose created paths (createString, createNumber, ...) are its columns, named as created. */
public abstract class EnhancedRelationalPathBase<T> extends RelationalPathBase<T> {

    /** A path on the table, named after the table itself. */
    protected EnhancedRelationalPathBase(Class<? extends T> type, String tableName) {
        this(type, tableName, tableName);
    }

    /** A path on the table under an alias, so one query can use the table twice. */
    protected EnhancedRelationalPathBase(Class<? extends T> type, String tableName, String alias) {
        super(type, alias, "", tableName);
    }

    @Override
    protected <P extends Path<?>> P add(P path) {
        return addMetadata(super.add(path), ColumnMetadata.named(path.getMetadata().getName()));
    }
}
