/*
 * Persists and reads daily analytical counters in the CounterAction Active Objects table, one row
 * per day and service marker type. saveOrUpdate takes a map holding a JIRA and a JSM entry. Inside
 * one transaction it looks each entry up by day and marker with getByDay, then either inserts it
 * through save or adds its counts onto the stored row through update. getByPeriod, deleteByDate
 * and deleteAll serve reporting and cleanup. Most public methods first call UtilRepository.checkAO
 * and return null, an empty array or -1 when it fails. The private deprecated methods match rows
 * by day alone.
 */
package de.landevex.jira.addon.IUM.analytical;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.jira.addon.IUM.repository.UtilRepository;
import de.landevex.jira.addon.IUM.utils.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class collects the relevant data per day that is required for analytical
 * tasks. Relevant actions are for examples measured data and performed rights
 * management actions.
 * 
 * */
@ExportAsService({ CounterActionRepository.class })
@Named("CounterActionRepository")
public class CounterActionRepository {
	private static final Logger LOG = LoggerFactory.getLogger(CounterActionRepository.class);
	/**
	 * Active Objects to save the data into the counter action database table
	 */
	@ComponentImport
	private final ActiveObjects ao;

	// Active Objects is injected once and held for the service's lifetime; every query and write
	// in this class goes through it.
	@Inject
	public CounterActionRepository(ActiveObjects ao) {
		this.ao = ao;
	}
	
	
	/**
	 * Store or update all calculated daily data exclusively separated for Jira and JSM
	 * An entity will be separately saved or updated for JIRA and JSM.
	 * This decision is done independently for each service marker type based on already existing
	 * data on the server.
	 * Exits if Active Objects can't be instantiated
	 * 
	 * @param counterAction separately from JIRA and JSM
	 * @return counterAction
	 */
	public Map<ServiceMarkerType,CounterActionDTO> saveOrUpdate(Map<ServiceMarkerType, CounterActionDTO> counterAction) {
		// Returns null rather than an empty map when Active Objects is unavailable, so a caller
		// gets no per-marker results at all in that case.
		if (!UtilRepository.checkAO(ao)) {
			return null;
		}
		return updatedBySum(counterAction);
	}
	
	/**
	 * Saves the final calculated daily data as a new entity
	 * into the database table counter_action
	 * Exits if Active Objects can't be instantiated
	 * 
	 * @param counterActionDTO
	 * @return
	 */
	public CounterActionDTO save(CounterActionDTO counterActionDTO) {
		if (!UtilRepository.checkAO(ao)) {
			return null;
		}
		LOG.debug("Called save for day {}", counterActionDTO.getDay());
		// Keys are the entity's column names and each counter is copied as is, nulls included;
		// only update treats a null count as 0.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("DAY", counterActionDTO.getDay());
		values.put("APP_USER_COUNT", counterActionDTO.getAppUserCount());
		values.put("IUM_LICENSE_COUNT", counterActionDTO.getIumLicenseCount());
		values.put("LOGOUT_USER_COUNT", counterActionDTO.getLogoutUserCount());
		values.put("INACTIVE_USER_COUNT", counterActionDTO.getInactiveUserCount());
		values.put("LICENSE_REQUEST_COUNT", counterActionDTO.getLicenseRequestCount());
		values.put("REDUCED_EXCEED_COUNT", counterActionDTO.getReducedExceedCount());
		values.put("AUTO_REMOVAL_USER_COUNT", counterActionDTO.getAutoRemovalUserCount());
		values.put("GROUP_REMOVAL_USER_COUNT", counterActionDTO.getGroupRemovalUserCount());
		// The marker is stored as its integer value, the same form getByDay filters on, so a DTO
		// without a marker type fails here before anything is written.
		values.put("SERVICE_MARKER_TYPE", counterActionDTO.getServiceMarkerType().getValue());

		final CounterAction response = ao.create(CounterAction.class, values);
		return CounterActionDTO.fromAO(response);
	}

	/**
	 * Updated the final calculated daily data in case there already exists a
	 * row for the same date
	 * Exits if Active Objects can't be instantiated
	 * 
	 * @param counterAction the existing counter action
	 * @param counterActionDTO
	 * @return
	 */
	public CounterActionDTO update(CounterAction counterAction, CounterActionDTO counterActionDTO) {
		if (!UtilRepository.checkAO(ao)) {
			return null;
		}
		LOG.debug("Called updatedBySum for day {}", counterActionDTO.getDay());
		// The stored row was found by this same day and marker, so rewriting the day keeps it.
		// Each counter below is added to the stored one, e.g. stored app users 5 plus incoming 3
		// gives 8, and a null on either side counts as 0.
		counterAction.setDay(counterActionDTO.getDay());
		counterAction.setAppUserCount(getSum(counterAction.getAppUserCount(), counterActionDTO.getAppUserCount()));
		counterAction.setIumLicenseCount(getSum(counterAction.getIumLicenseCount(), counterActionDTO.getIumLicenseCount()));
		counterAction.setLogoutUserCount(getSum(counterAction.getLogoutUserCount(), counterActionDTO.getLogoutUserCount()));
		counterAction.setInactiveUserCount(getSum(counterAction.getInactiveUserCount(), counterActionDTO.getInactiveUserCount()));
		counterAction.setLicenseRequestCount(getSum(counterAction.getLicenseRequestCount(), counterActionDTO.getLicenseRequestCount()));
		counterAction.setReducedExceedCount(getSum(counterAction.getReducedExceedCount(), counterActionDTO.getReducedExceedCount()));
		counterAction.setAutoRemovalUserCount(getSum(counterAction.getAutoRemovalUserCount(), counterActionDTO.getAutoRemovalUserCount()));
		counterAction.setGroupRemovalUserCount(getSum(counterAction.getGroupRemovalUserCount(), counterActionDTO.getGroupRemovalUserCount()));
		// Because the row was matched on this marker type, getMax returns the value already stored
		// and the marker stays unchanged; it would only rise if the stored value were lower.
		counterAction.setServiceMarkerType(getMax(counterAction.getServiceMarkerType(), counterActionDTO.getServiceMarkerType()));
		// Setter changes stay on the entity until save writes them back to the table.
		counterAction.save();
		return CounterActionDTO.fromAO(counterAction);
	}
	
	
	/**
	 * Updated or save the final calculated daily data in case there already
	 * exists (or not) a row for the same date
	 * Exits if Active Objects can't be instantiated
	 * 
	 * @param counterAction separately from JIRA and JSM
	 * @return
	 */
	private Map<ServiceMarkerType,CounterActionDTO> updatedBySum(Map<ServiceMarkerType,CounterActionDTO> counterAction) {
		if (!UtilRepository.checkAO(ao)) {
			return null;
		}
		Map<ServiceMarkerType,CounterActionDTO> retVal=new HashMap<ServiceMarkerType,CounterActionDTO>();
		LOG.debug("Called updatedBySum for day {}", counterAction.keySet());
		// The anonymous callback cannot assign locals of this method, so the two results travel
		// out through this array: slot 0 for JIRA, slot 1 for JSM.
		final CounterActionDTO[] counterDTO = new CounterActionDTO[2];
		ao.executeInTransaction(new TransactionCallback<CounterAction>() {
			@Override
			public CounterAction doInTransaction() {
				
				//jira
				CounterActionDTO jiraCounterActionDTO = counterAction.get(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA);
				// Both map entries are required; a missing JIRA or JSM key leaves the DTO null and
				// the call fails on getDay.
				CounterAction jiraCounterAction = getByDay(jiraCounterActionDTO.getDay(), ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA);
				// No row for this day and marker yet means the first report of the day is
				// inserted; every later report for that day and marker is summed onto it.
				if (jiraCounterAction==null)
					counterDTO[0]=save(jiraCounterActionDTO);
				else 
					counterDTO[0]=update(jiraCounterAction,jiraCounterActionDTO);
				//jsm
				CounterActionDTO jsmCounterActionDTO = counterAction.get(ServiceMarkerType.SERVICE_MARKER_TYPE_JSM);
				CounterAction jsmCounterAction = getByDay(jsmCounterActionDTO.getDay(), ServiceMarkerType.SERVICE_MARKER_TYPE_JSM);
				if (jsmCounterAction==null)
					counterDTO[1]=save(jsmCounterActionDTO);
				else 
					counterDTO[1]=update(jsmCounterAction,jsmCounterActionDTO);
				
				// The callback's return value is not used; results come back through counterDTO.
				return null;
			}
		});
		// The returned map has both keys, each mapped to the DTO read back from the stored row
		// after the insert or the sum.
		retVal.put(ServiceMarkerType.SERVICE_MARKER_TYPE_JIRA, counterDTO[0]);
		retVal.put(ServiceMarkerType.SERVICE_MARKER_TYPE_JSM, counterDTO[1]);
		return retVal;
	}

	/**
	 * Adds 2 integer values to the sum where null values count as 0
	 * 
	 * @param baseValue
	 * @param addedValue
	 * @return
	 */
	private Integer getSum(Integer baseValue, Integer addedValue) {
		// Null counts as 0, e.g. null plus 4 gives 4; int addition wraps past Integer.MAX_VALUE.
		int base = baseValue == null ? 0 : baseValue;
		int added = addedValue == null ? 0 : addedValue;
		return base + added;
	}
	
	/**
	 * Returns the larger of the base value (null counts as 0) and the value
	 * of the service marker type
	 * 
	 * @param baseValue
	 * @param serviceMarker
	 * @return
	 */
	private Integer getMax(Integer baseValue, ServiceMarkerType serviceMarker) {
		int base = baseValue == null ? 0 : baseValue;
		// Compares against the marker's integer value, e.g. stored 1 with marker value 2 gives 2,
		// and stored null with marker value 2 also gives 2.
		return base>serviceMarker.getValue()?base:serviceMarker.getValue();
	}
	
	public CounterAction getByDay(Date day, ServiceMarkerType serviceMarker) {
		if (LOG.isDebugEnabled())
			LOG.debug("Called getByDay ");
		// LicenseTier.DAY is just the column name "DAY", which this table uses too. The first
		// matching row is returned, or null when none exists.
		CounterAction queryResult[] = ao.find(CounterAction.class,
				Query.select().where(LicenseTier.DAY + " = ? AND SERVICE_MARKER_TYPE = ?", day,serviceMarker.getValue()));
		if (LOG.isDebugEnabled())
			LOG.debug("Successfully fetch result for getByDay");
		if (queryResult != null && queryResult.length > 0)
			return queryResult[0];
		return null;
	}
	
	// Returns rows of both marker types whose day lies in the range; SQL BETWEEN includes both
	// ends, so passing the same date twice selects a single day.
	public CounterAction[] getByPeriod(Date startDay, Date endDay) {
		if (LOG.isDebugEnabled())
			LOG.debug("Called getByPeriod ");

		if (!UtilRepository.checkAO(ao)) {
			// An empty array rather than null, so callers can iterate the result without a null
			// check.
			return new CounterAction[0];
		}
		
		CounterAction queryResult[] = ao.find(CounterAction.class,Query
					.select().where(
								LicenseTier.DAY + " BETWEEN ? AND ?", startDay,endDay));
		if (LOG.isDebugEnabled())
			LOG.debug("Successfully fetch result for getByDay");
		return queryResult ;
	}
	
	public int deleteByDate(int day, int month, int year) {
		if (LOG.isDebugEnabled())
			LOG.debug("Called deleteByDate day: {} month: {} year: {}", day, month, year);
		// The rows of both marker types whose DAY equals the date DateUtil builds from the three
		// numbers are deleted, and the number removed is returned.
		Date date = DateUtil.getDayOfMonth(day, month, year);
		int deletedCount = ao.deleteWithSQL(CounterAction.class, "DAY = ?", date);
		if (LOG.isDebugEnabled())
			LOG.debug("Successfully deleted ByDate");
		return deletedCount;
	}
	
	public int deleteAll() {
		if (!UtilRepository.checkAO(ao)) {
			return -1;
		}
		try {
			// The always-true condition "1=1" matches every row. The -1 returned by the
			// availability check or after a caught exception tells failure apart from a count of
			// 0.
			return ao.deleteWithSQL(CounterAction.class, "1=1", new Object[0]);
		} catch (Exception e) {
			LOG.error("Error while deleting all records", e);
		}
		return -1;
	}
	
	
	

	
	
	
	/*
	 * Access by day alone, without the service marker type, is deprecated.
	 * */
	@Deprecated
	private CounterAction getByDay(Date day) {
		if (LOG.isDebugEnabled())
			LOG.debug("Called getByDay ");
		// Filters on day only, so when rows for both marker types exist on that day, whichever the
		// database returns first is used.
		CounterAction queryResult[] = ao.find(CounterAction.class,
				Query.select().where("DAY = ?", day));
		if (LOG.isDebugEnabled())
			LOG.debug("Successfully fetch result for getByDay");
		if (queryResult != null && queryResult.length > 0)
			return queryResult[0];
		return null;
	}
	
	@Deprecated
	private CounterActionDTO save_(CounterActionDTO counterActionDTO) {
		if (!UtilRepository.checkAO(ao)) {
			return null;
		}
		LOG.debug("Called save for day {}", counterActionDTO.getDay());
		// Same one-slot array pattern as updatedBySum: it carries the created DTO out of the
		// callback.
		final CounterActionDTO[] analyticalDTO = new CounterActionDTO[1];
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("DAY", counterActionDTO.getDay());

		values.put("APP_USER_COUNT", counterActionDTO.getAppUserCount());
		values.put("IUM_LICENSE_COUNT", counterActionDTO.getIumLicenseCount());
		values.put("LOGOUT_USER_COUNT", counterActionDTO.getLogoutUserCount());
		values.put("INACTIVE_USER_COUNT", counterActionDTO.getInactiveUserCount());
		values.put("LICENSE_REQUEST_COUNT", counterActionDTO.getLicenseRequestCount());
		values.put("REDUCED_EXCEED_COUNT", counterActionDTO.getReducedExceedCount());
		values.put("AUTO_REMOVAL_USER_COUNT", counterActionDTO.getAutoRemovalUserCount());
		values.put("GROUP_REMOVAL_USER_COUNT", counterActionDTO.getGroupRemovalUserCount());
		values.put("SERVICE_MARKER_TYPE", counterActionDTO.getServiceMarkerType().getValue());

		// Unlike save, this variant opens its own transaction around the insert.
		ao.executeInTransaction(new TransactionCallback<CounterAction>() {
			@Override
			public CounterAction doInTransaction() {
				CounterAction response = ao.create(CounterAction.class, values);
				LOG.debug("Successfully created with ID {}", response.getID());
				analyticalDTO[0] = CounterActionDTO.fromAO(response);
				return response;
			}
		});
		LOG.debug("Successfully save for {} with ID {}", analyticalDTO[0].toString(), analyticalDTO[0].getID());
		return analyticalDTO[0];
	}

	@Deprecated
	private CounterActionDTO updatedBySum_(CounterActionDTO counterActionDTO) {
		if (!UtilRepository.checkAO(ao)) {
			return null;
		}
		LOG.debug("Called updatedBySum for day {}", counterActionDTO.getDay());
		final CounterActionDTO[] analyticalDTO = new CounterActionDTO[1];
		ao.executeInTransaction(new TransactionCallback<CounterAction>() {
			@Override
			public CounterAction doInTransaction() {
				CounterAction counterAction = null;
				// A DTO that carries an ID is looked up by primary key; otherwise the row is found
				// by day alone.
				if (counterActionDTO.getID() != null) {
					counterAction = ao.get(CounterAction.class, counterActionDTO.getID());
				} else {
					counterAction = getByDay(counterActionDTO.getDay());
				}

				// The stored row is summed into only when it exists, has a non-zero ID and falls
				// on the DTO's day per DateUtil.isSameDay. Any other case inserts a new row, so an
				// ID that points at another day's row also leads to an insert.
				if (counterAction != null && counterAction.getID() != 0
						&& DateUtil.isSameDay(counterAction.getDay(), counterActionDTO.getDay())) {
					counterAction.setDay(counterActionDTO.getDay());
					counterAction.setAppUserCount(
							getSum(counterAction.getAppUserCount(), counterActionDTO.getAppUserCount()));
					counterAction.setIumLicenseCount(
							getSum(counterAction.getIumLicenseCount(), counterActionDTO.getIumLicenseCount()));
					counterAction.setLogoutUserCount(
							getSum(counterAction.getLogoutUserCount(), counterActionDTO.getLogoutUserCount()));
					counterAction.setInactiveUserCount(
							getSum(counterAction.getInactiveUserCount(), counterActionDTO.getInactiveUserCount()));
					counterAction.setLicenseRequestCount(
							getSum(counterAction.getLicenseRequestCount(), counterActionDTO.getLicenseRequestCount()));
					counterAction.setReducedExceedCount(
							getSum(counterAction.getReducedExceedCount(), counterActionDTO.getReducedExceedCount()));
					counterAction.setAutoRemovalUserCount(getSum(counterAction.getAutoRemovalUserCount(),
							counterActionDTO.getAutoRemovalUserCount()));
					counterAction.setGroupRemovalUserCount(getSum(counterAction.getGroupRemovalUserCount(),
							counterActionDTO.getGroupRemovalUserCount()));
					// Since the row was matched without the marker type, getMax can raise the
					// stored marker value, e.g. stored 1 and incoming marker value 2 leave 2.
					counterAction.setServiceMarkerType(getMax(counterAction.getServiceMarkerType(), counterActionDTO.getServiceMarkerType()));
					counterAction.save();
				} else {

					Map<String, Object> values = new HashMap<String, Object>();
					values.put("DAY", counterActionDTO.getDay());
					values.put("APP_USER_COUNT", counterActionDTO.getAppUserCount());
					values.put("IUM_LICENSE_COUNT", counterActionDTO.getIumLicenseCount());
					values.put("LOGOUT_USER_COUNT", counterActionDTO.getLogoutUserCount());
					values.put("INACTIVE_USER_COUNT", counterActionDTO.getInactiveUserCount());
					values.put("LICENSE_REQUEST_COUNT", counterActionDTO.getLicenseRequestCount());
					values.put("REDUCED_EXCEED_COUNT", counterActionDTO.getReducedExceedCount());
					values.put("AUTO_REMOVAL_USER_COUNT", counterActionDTO.getAutoRemovalUserCount());
					values.put("GROUP_REMOVAL_USER_COUNT", counterActionDTO.getGroupRemovalUserCount());
					values.put("SERVICE_MARKER_TYPE", counterActionDTO.getServiceMarkerType().getValue());

					counterAction = ao.create(CounterAction.class, values);
				}
				analyticalDTO[0] = CounterActionDTO.fromAO(counterAction);
				return counterAction;
			}
		});
		LOG.debug("Successfully updatedBySum for {} with ID {}", analyticalDTO[0].toString(), analyticalDTO[0].getID());
		return analyticalDTO[0];
	}
}
