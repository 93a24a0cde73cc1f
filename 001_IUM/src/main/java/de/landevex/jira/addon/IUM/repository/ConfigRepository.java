/*
 * Sets the includeCustomerLogins flag of one IdP config row through PocketKnife's DatabaseAccessor
 * and a QueryDSL update. The statement and its arguments are logged at debug level.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.sql.dml.SQLUpdateClause;

import de.landevex.jira.addon.IUM.tables.QIdpConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Repository persist data in Database using PocketKnife
 */
@Component
public class ConfigRepository {
    private final static Logger LOG = LoggerFactory.getLogger(PocketRepository.class);
    private final DatabaseAccessor databaseAccessor;

    public ConfigRepository(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    public long updateById(long id, boolean value) {

        // run hands the lambda a connection and returns its value, here the count of updated rows,
        // which is 0 when no row has that id.
        return databaseAccessor.run(databaseConnection -> {

            SQLUpdateClause sqlUpdateClause = databaseConnection
                    .update(QIdpConfig.IDPConfig)
                    .set(QIdpConfig.IDPConfig.includeCustomerLogins, Boolean.valueOf(value))
                    .where(QIdpConfig.IDPConfig.id.eq(Long.valueOf(id)));


            // Guarded so the clause is only rendered to a string when debug logging is on.
            if (LOG.isDebugEnabled()) {
                LOG.debug("updateById SQL = " + sqlUpdateClause.toString());
                LOG.debug("updateById id = " + id);
                LOG.debug("updateById value = " + value);
            }
            return sqlUpdateClause.execute();
        });
    }
}
