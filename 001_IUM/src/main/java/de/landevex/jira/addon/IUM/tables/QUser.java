/*
 * Provides typed Querydsl column paths for the cwd_user table: ids, the user name, the active
 * flag, and name and email columns, each paired with a lower_ column. Queries built from the
 * shared USER instance reference these fields instead of raw column strings.
 */
package de.landevex.jira.addon.IUM.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * 
 * The QUser.
 */
public class QUser extends EnhancedRelationalPathBase<QUser> {

	/**
	 * Static path on cwd_user. Only the
	 * one-argument constructor exists, so this class cannot build an aliased second reference.
	 */
	public static final QUser USER = new QUser("cwd_user");

	public QUser(String tablename) {
		super(QUser.class, tablename);
	}

	public final NumberPath<Long> id = createNumber("id", Long.class);
	public final NumberPath<Long> directoryId = createNumber("directory_id", Long.class);
	public final StringPath userName = createString("user_name");
	public final StringPath lowerUserName = createString("lower_user_name");
	/**
	 * active is an integer column, so filters compare it with numbers, not booleans.
	 */
	public final NumberPath<Integer> active = createNumber("active", Integer.class);
	public final StringPath firstName = createString("first_name");
	public final StringPath lowerFirstName = createString("lower_first_name");
	public final StringPath lastName = createString("last_name");
	public final StringPath lowerLastName = createString("lower_last_name");
	public final StringPath displayName = createString("display_name");
	/**
	 * This field is spelled lower_displayName, unlike its camel-case neighbours, so code must use
	 * that exact name.
	 */
	public final StringPath lower_displayName = createString("lower_display_name");
	public final StringPath emailAddress = createString("email_address");
	public final StringPath lowerEmailAddress = createString("lower_email_address");

}
