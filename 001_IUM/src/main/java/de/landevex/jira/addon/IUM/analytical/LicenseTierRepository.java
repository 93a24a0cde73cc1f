/*
 * Persists daily LicenseTier rows through Active Objects and hands them back as LicenseTierDTO.
 * saveOrUpdate runs inside one transaction: it looks up the row for the DTO's day, then either
 * creates it from the column map built by toValues or overwrites all eight tier columns. getByDay,
 * getByPeriod and deleteAll read the table and clear it. Every public method except getByDay first
 * asks UtilRepository.checkAO whether Active Objects can be used, and returns a fallback value
 * when it cannot.
 */
package de.landevex.jira.addon.IUM.analytical;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.jira.addon.IUM.repository.UtilRepository;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores one licence tier snapshot per day: the shared IUM licences, the product licence tiers and
 * the user counts behind them.
 */
@ExportAsService({ LicenseTierRepository.class })
@Named("LicenseTierRepository")
public class LicenseTierRepository {
	private static final Logger LOG = LoggerFactory.getLogger(LicenseTierRepository.class);

	@ComponentImport
	private final ActiveObjects ao;

	@Inject
	public LicenseTierRepository(ActiveObjects ao) {
		this.ao = ao;
	}

	/**
	 * Each flush carries a full snapshot, so the row of that day is created or overwritten, not
	 * summed. Returns null when Active Objects is unusable or the write fails.
	 */
	public LicenseTierDTO saveOrUpdate(LicenseTierDTO licenseTierDTO) {
		if (!UtilRepository.checkAO(ao)) {
			return null;
		}
		try {
			// The lookup and the create or update run in the same transaction.
			LicenseTier response = ao.executeInTransaction(new TransactionCallback<LicenseTier>() {
				@Override
				public LicenseTier doInTransaction() {
					// getByDay matches the exact Date value, so the DTO's day must carry the same
					// time part as the stored rows; otherwise a second row for that day is
					// created.
					LicenseTier licenseTier = getByDay(licenseTierDTO.getDay());
					if (licenseTier == null) {
						// A new row takes every column from toValues, including the day; any ID on
						// the DTO is ignored.
						return ao.create(LicenseTier.class, toValues(licenseTierDTO));
					}
					// The day column is not rewritten; only the eight counters are replaced by the
					// snapshot values.
					licenseTier.setIumJiraLicenseTier(licenseTierDTO.getIumJiraLicenseTier());
					licenseTier.setIumJsmLicenseTier(licenseTierDTO.getIumJsmLicenseTier());
					licenseTier.setJiraLicenseTier(licenseTierDTO.getJiraLicenseTier());
					licenseTier.setJsmLicenseTier(licenseTierDTO.getJsmLicenseTier());
					licenseTier.setIumJiraUserTier(licenseTierDTO.getIumJiraUserTier());
					licenseTier.setIumJsmUserTier(licenseTierDTO.getIumJsmUserTier());
					licenseTier.setJiraUserTier(licenseTierDTO.getJiraUserTier());
					licenseTier.setJsmUserTier(licenseTierDTO.getJsmUserTier());
					// Active Objects keeps setter changes on the entity until save(); without this
					// call the overwrite would not reach the database.
					licenseTier.save();
					return licenseTier;
				}
			});
			// The stored entity is turned back into a DTO, so the caller also receives the
			// database ID of a newly created row.
			return LicenseTierDTO.fromAO(response);
		} catch (Exception e) {
			// Any failure, including one inside the transaction, is logged with the day and
			// reported as null rather than thrown.
			LOG.error("Error while saving license tier of day {}", licenseTierDTO.getDay(), e);
			return null;
		}
	}

	// The map keys are the LicenseTier column-name constants that ao.create expects for the
	// initial values.
	private Map<String, Object> toValues(LicenseTierDTO licenseTierDTO) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(LicenseTier.DAY, licenseTierDTO.getDay());
		values.put(LicenseTier.IUM_JIRA_LICENSE_TIER, licenseTierDTO.getIumJiraLicenseTier());
		values.put(LicenseTier.IUM_JSM_LICENSE_TIER, licenseTierDTO.getIumJsmLicenseTier());
		values.put(LicenseTier.JIRA_LICENSE_TIER, licenseTierDTO.getJiraLicenseTier());
		values.put(LicenseTier.JSM_LICENSE_TIER, licenseTierDTO.getJsmLicenseTier());
		values.put(LicenseTier.IUM_JIRA_USER_TIER, licenseTierDTO.getIumJiraUserTier());
		values.put(LicenseTier.IUM_JSM_USER_TIER, licenseTierDTO.getIumJsmUserTier());
		values.put(LicenseTier.JIRA_USER_TIER, licenseTierDTO.getJiraUserTier());
		values.put(LicenseTier.JSM_USER_TIER, licenseTierDTO.getJsmUserTier());
		return values;
	}

	public LicenseTier getByDay(Date day) {
		// Does no checkAO of its own: inside saveOrUpdate it runs after that check, but direct
		// callers get no such guard.
		LicenseTier[] queryResult = ao.find(LicenseTier.class, Query.select().where(LicenseTier.DAY + " = ?", day));
		// If several rows share the day, the first one returned is used, and the query sets no
		// order.
		if (queryResult != null && queryResult.length > 0)
			return queryResult[0];
		return null;
	}

	/**
	 * Both bounds are included. An unusable Active Objects gives an empty array.
	 */
	public LicenseTier[] getByPeriod(Date startDay, Date endDay) {
		if (!UtilRepository.checkAO(ao)) {
			return new LicenseTier[0];
		}
		// Rows come sorted by day ascending; a start later than the end matches nothing and gives
		// an empty array.
		return ao.find(LicenseTier.class, Query.select()
				.where(LicenseTier.DAY + " BETWEEN ? AND ?", startDay, endDay)
				.order(LicenseTier.DAY + " ASC"));
	}

	/**
	 * Returns the number of deleted rows, or -1 when Active Objects is unusable or the delete fails.
	 */
	public int deleteAll() {
		if (!UtilRepository.checkAO(ao)) {
			return -1;
		}
		try {
			// The always-true condition 1=1 deletes every row; the result is the row count that
			// deleteWithSQL reports.
			return ao.deleteWithSQL(LicenseTier.class, "1=1", new Object[0]);
		} catch (Exception e) {
			LOG.error("Error while deleting all records", e);
		}
		// Reached only after a caught exception, so -1 means both "Active Objects unusable" and
		// "delete failed".
		return -1;
	}
}
