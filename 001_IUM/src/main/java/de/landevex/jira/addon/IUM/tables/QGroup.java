/*
 * Defines typed Querydsl column paths for the cwd_group table, so other code can build SQL queries
 * against it without string column names. Two shared instances exist, one plain and one aliased.
 * Each instance gets its own set of column paths, because the fields are instance initializers
 * bound to that instance's table name and alias.
 */
package de.landevex.jira.addon.IUM.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.sql.Timestamp;

/**
 * 
 * The type QGroup.
 */
public class QGroup extends EnhancedRelationalPathBase<QGroup> {

	/**
	 * Unaliased path on cwd_group; GROUP2 maps the same table again under the alias
	 * cwd_group2, so one query can reference the table twice without the two uses clashing.
	 */
	public static final QGroup GROUP = new QGroup("cwd_group");
	public static final QGroup GROUP2 = new QGroup("cwd_group", "cwd_group2");

	public QGroup(String tablename) {
		super(QGroup.class, tablename);
	}

	public QGroup(String tablename, String tableAlias) {
		super(QGroup.class, tablename, tableAlias);
	}

	public final NumberPath<Long> id = createNumber("id", Long.class);
	public final StringPath groupName = createString("group_name");
	public final StringPath lowerGroupName = createString("lower_group_name");
	/**
	 * The active and local flags are integer columns, so predicates on them compare numbers rather
	 * than booleans.
	 */
	public final NumberPath<Integer> active = createNumber("active", Integer.class);
	public final NumberPath<Integer> local = createNumber("local", Integer.class);
	public final DateTimePath<Timestamp> createdDate = createDateTime("created_date", Timestamp.class);
	public final DateTimePath<Timestamp> updatedDate = createDateTime("updated_date", Timestamp.class);
	public final StringPath description = createString("description");
	public final StringPath lowerDescription = createString("lower_description");
	/**
	 * The Java field is named type but reads the group_type column.
	 */
	public final StringPath type = createString("group_type");
	public final NumberPath<Long> directoryId = createNumber("directory_id", Long.class);

}
