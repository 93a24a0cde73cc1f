package de.landevex.jira.addon.IUM.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * The QAppUser: Jira's app_user table, which maps the user key to the lower-case user name.
 */
public class QAppUser extends EnhancedRelationalPathBase<QAppUser> {

	public static final QAppUser APP_USER = new QAppUser("app_user");

	public QAppUser(String tablename) {
		super(QAppUser.class, tablename);
	}

	public final NumberPath<Long> id = createNumber("id", Long.class);
	public final StringPath userKey = createString("user_key");
	public final StringPath lowerUserName = createString("lower_user_name");

}
