/*
 * Declares typed Querydsl paths for the AO_B12B14_NAV_USER table, exposed through one unaliased
 * shared instance, NAVUSER. Queries use it over the table's session ids, user name, request count,
 * timestamps and flag.
 */
package de.landevex.jira.addon.IUM.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.sql.Timestamp;

/**
 * The type QNavUser.
 */
public class QNavUser extends EnhancedRelationalPathBase<QNavUser> {
	public static final QNavUser NAVUSER = new QNavUser("AO_B12B14_NAV_USER");
	
	public QNavUser(String tablename) {
		super(QNavUser.class, tablename);
	}

    /**
     * The ID column maps to Integer here while requestCount is Long, so values bound to these
     * paths need those exact boxed types.
     */
    public final NumberPath<Integer> id = createNumber("ID", Integer.class);
    public final NumberPath<Long> requestCount = createNumber("REQUEST_COUNT", Long.class);
    public final StringPath asessionId = createString("ASESSION_ID");
    public final StringPath sessionId = createString("SESSION_ID");
    public final StringPath userName = createString("USER_NAME");
    public final DateTimePath<Timestamp> lastAccessTime = createDateTime("LAST_ACCESS_TIME", Timestamp.class);
    public final DateTimePath<Timestamp> creationTime = createDateTime("CREATION_TIME", Timestamp.class);
    public final BooleanPath invalidateSessionFlag = createBoolean("INVALIDATE_SESSION_FLAG");
}
