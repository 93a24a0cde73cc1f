/*
 * Maps the id, entity type, user name and last-viewed columns of the userhistoryitem table to
 * typed Querydsl paths, reachable through the shared USER_HISTORY instance.
 */
package de.landevex.jira.addon.IUM.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * The type QUserHistory.
 */
public class QUserHistory extends EnhancedRelationalPathBase<QUserHistory> {
	public static final QUserHistory USER_HISTORY = new QUserHistory("userhistoryitem");

	public QUserHistory(String tablename) {
		super(QUserHistory.class, tablename);
	}

	public final NumberPath<Long> id = createNumber("id", Long.class);
	public final StringPath entityType = createString("entitytype");
	public final StringPath userName = createString("username");
	/**
	 * lastViewed is a Long number path, not a date path, so range filters compare it with long
	 * values.
	 */
	public final NumberPath<Long> lastViewed = createNumber("lastviewed", Long.class);

}
