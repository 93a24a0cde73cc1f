/*
 * Maps two columns of the AO_ED669C_IDP_CONFIG table, the numeric ID and a boolean flag, to typed
 * Querydsl paths. The single unaliased instance IDPConfig exposes them.
 */
package de.landevex.jira.addon.IUM.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;

/**
 * The type QIdpConfig.
 */
public class QIdpConfig extends EnhancedRelationalPathBase<QIdpConfig> {
	public static final QIdpConfig IDPConfig = new QIdpConfig("AO_ED669C_IDP_CONFIG");

    public QIdpConfig(String tablename) {
		super(QIdpConfig.class, tablename);
	}

    public final NumberPath<Long> id = createNumber("ID", Long.class);
    public final BooleanPath includeCustomerLogins = createBoolean("INCLUDE_CUSTOMER_LOGINS");

}
