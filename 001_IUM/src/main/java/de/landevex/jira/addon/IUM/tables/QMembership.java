/*
 * Gives typed Querydsl column paths for the cwd_membership table. One shared instance is plain and
 * one is aliased, so a single query can refer to the table twice.
 */
package de.landevex.jira.addon.IUM.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * The QMembership.
 */
public class QMembership extends EnhancedRelationalPathBase<QMembership> {

	public static final QMembership MEMBERSHIP = new QMembership("cwd_membership");
	/**
	 * Same table under the alias cwd_membership2; its column paths render with that alias, so
	 * conditions written on MEMBERSHIP and MEMBERSHIP2 stay distinct.
	 */
	public static final QMembership MEMBERSHIP2 = new QMembership("cwd_membership", "cwd_membership2");

	public QMembership(String tablename) {
		super(QMembership.class, tablename);
	}

	public QMembership(String tablename, String tableAlias) {
		super(QMembership.class, tablename, tableAlias);
	}

	public final NumberPath<Long> id = createNumber("id", Long.class);
	/**
	 * Each row carries both ids and names for parent and child, so queries can match either side
	 * by id or by name.
	 */
	public final NumberPath<Long> parentId = createNumber("parent_id", Long.class);
	public final NumberPath<Long> childId = createNumber("child_id", Long.class);
	public final StringPath membershipType = createString("membership_type");
	public final StringPath groupType = createString("group_type");
	public final StringPath parentName = createString("parent_name");
	public final StringPath lowerParentName = createString("lower_parent_name");
	public final StringPath childName = createString("child_name");
	public final StringPath lowerChildName = createString("lower_child_name");
	public final NumberPath<Long> directoryId = createNumber("directory_id", Long.class);

}
