/*
 * Persists the per-hour user analytics entries through ActiveObjects and reads them back by day or
 * by period. saveOrUpdateBatch is the main write path. It keeps only entries on the first entry's
 * day, groups them by hour and, in one transaction, looks up stored rows for each hour's
 * usernames. Matching rows are merged through update and all others are inserted through save.
 * Merging keeps the higher permission level and adds the ban counts together.
 */
package de.landevex.jira.addon.IUM.analytical;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.jira.addon.IUM.repository.UtilRepository;
import de.landevex.jira.addon.IUM.utils.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService(UserAnalyticalRepository.class)
@Named("UserAnalyticalRepository")
public class UserAnalyticalRepository {
    private final static Logger LOG = LoggerFactory.getLogger(UserAnalyticalRepository.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public UserAnalyticalRepository(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Wraps DateUtil.isSameDay so the batch filter can compare by day and ignore the time.
     */
    private BiPredicate<Date, Date> sameDatePredicate = (date1, date2) -> DateUtil.isSameDay(date1, date2);

    /**
     * Returns null and writes nothing when checkAO reports ActiveObjects unavailable. The map keys
     * are the column names. Each permission marker is stored as its int value, so none of them may
     * be null.
     */
    public UserAnalytical save(UserAnalyticalDTO userAnalyticalDTO) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called save for date {}", userAnalyticalDTO.getActionDate());
        }
        if (!UtilRepository.checkAO(ao)) {
            return null;
        }
        Map<String, Object> values = new HashMap<>();
        values.put("USERNAME", userAnalyticalDTO.getUsername());
        values.put("IUM_JIRA", userAnalyticalDTO.getPermIumJira().getValue());
        values.put("IUM_JSM", userAnalyticalDTO.getPermIumJsm().getValue());
        values.put("ADMIN", userAnalyticalDTO.getPermAdmin().getValue());
        values.put("JIRA", userAnalyticalDTO.getPermJira().getValue());
        values.put("JSM", userAnalyticalDTO.getPermJsm().getValue());
        values.put("BANNED", userAnalyticalDTO.getBanned());
        values.put("JOB_BANNED", userAnalyticalDTO.getJobBanned());
        values.put("ACTION_HOUR", userAnalyticalDTO.getActionHour());
        values.put("ACTION_DATE", userAnalyticalDTO.getActionDate());

        return ao.create(UserAnalytical.class, values);
    }

    /**
     * A null row falls back to an insert. Permission columns keep the larger level and ban counts
     * are summed, while username, hour and date are overwritten. Example: stored JIRA 1 and
     * incoming marker value 2 give 2, and stored banned 3 plus incoming 1 gives 4. ua.save()
     * writes the changes.
     */
    public UserAnalytical update(UserAnalytical ua, UserAnalyticalDTO userAnalyticalDTO) {
        if (ua == null) {
            return save(userAnalyticalDTO);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called save for date {}", userAnalyticalDTO.getActionDate());
        }
        ua.setUsername(userAnalyticalDTO.getUsername());
        ua.setIumJira(getMax(ua.getIumJira(),userAnalyticalDTO.getPermIumJira()));
        ua.setIumJsm(getMax(ua.getIumJsm(),userAnalyticalDTO.getPermIumJsm()));
        ua.setAdmin(getMax(ua.getAdmin(),userAnalyticalDTO.getPermAdmin()));
        ua.setJira(getMax(ua.getJira(),userAnalyticalDTO.getPermJira()));
        ua.setJsm(getMax(ua.getJsm(),userAnalyticalDTO.getPermJsm()));
        ua.setBanned(getSum(ua.getBanned(),userAnalyticalDTO.getBanned()));
        ua.setJobBanned(getSum(ua.getJobBanned(),userAnalyticalDTO.getJobBanned()));
        ua.setActionHour(userAnalyticalDTO.getActionHour());
        ua.setActionDate(userAnalyticalDTO.getActionDate());
        ua.save();
        return ua;
    }
    private Integer getSum(int baseValue, int addedValue) {
        return baseValue+addedValue;
    }
    /**
     * Example: a base of 2 and a marker value of 1 keep 2. A null marker throws.
     */
    private Integer getMax(int baseValue, PermissionMarkerType permMarker) {
        return (baseValue > permMarker.getValue()) ? baseValue : permMarker.getValue();

    }

    /**
     * Entries whose day differs from the first entry's day are dropped by the filter, not stored.
     * Grouping by hour lets one query per hour find the stored rows for that hour's users.
     */
    public void saveOrUpdateBatch(List<UserAnalyticalDTO> userAnalyticalList) {
        if (userAnalyticalList == null || userAnalyticalList.isEmpty()) {
            return;
        }
        if (!UtilRepository.checkAO(ao)) {
            return;
        }
        // take first element for current date
        Date currentDate = userAnalyticalList.get(0).getActionDate();

        // group all users together for one hour --> one user have only one entry
        Map<Integer, List<UserAnalyticalDTO>> userPerHours = userAnalyticalList.stream()
                .filter(ua -> sameDatePredicate.test(ua.getActionDate(), currentDate))
                .collect(Collectors.groupingBy(UserAnalyticalDTO::getActionHour));

        // All hours are written in a single transaction.
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {

                userPerHours.forEach((hour, uaList) -> {
                    // The usernames decide how many placeholders the IN clause gets. A group from
                    // groupingBy is never empty, so the clause always has at least one.
                    String[] keys = uaList.stream().map(UserAnalyticalDTO::getUsername).toArray(String[]::new);
                    // prepend puts the date and hour before the usernames to match placeholder
                    // order. Example: three users give "IN (?,?,?)" with parameters date, hour,
                    // user1, user2, user3.
                    UserAnalytical[] existing = ao.find(UserAnalytical.class,
                            Query.select().
                                    where("ACTION_DATE=  ?  " +
                                            "AND ACTION_HOUR=  ? " +
                                            "AND USERNAME IN (" + preparePlaceholders(keys.length)+")",
                                    prepend(keys, currentDate, hour))
                    );
                    for (UserAnalytical ua : existing) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Found existing user {} for hour {}", ua.getUsername(), hour);
                        }
                        // The row is converted so that DTO equals can match it by username, hour
                        // and day.
                        UserAnalyticalDTO existingDTO = UserAnalyticalDTO.fromAO(ua);
                        // existing db object in input list we process
                        UserAnalyticalDTO matchingDTO = uaList.stream()
                                .filter(uaDTO -> uaDTO.equals(existingDTO))
                                .findFirst()
                                .orElse(null);
                        if (matchingDTO != null) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("User {} already exists for hour {}", ua.getUsername(), hour);
                            }
                            update(ua, matchingDTO);
                            // Removing the matched entry keeps it out of the insert loop below. If
                            // the same user appears twice in one hour, only the first entry is
                            // merged and the other is inserted as a new row.
                            uaList.remove(matchingDTO);
                        }
                    }
                    // add rest of elements that does not exists in DB
                    for (UserAnalyticalDTO analytical : uaList) {
                        // Whatever is left had no stored row for this day and hour.
                        save(analytical);
                    }
                });

                return null;
            }
        });
    }

    /**
     * Matches ACTION_DATE by exact equality, so only rows stored with the same date value are
     * returned. No checkAO guard runs here. With no rows the result is an empty list.
     */
    public List<UserAnalyticalDTO> getByDay(Date date) {
        List<UserAnalyticalDTO> result = new ArrayList<>();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called getByDay ");
        }
        UserAnalytical[] queryResult = ao.find(UserAnalytical.class,
                Query.select().where("ACTION_DATE = ?", date)
        );
        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully fetch result for getByDay");
        }
        if (queryResult != null && queryResult.length > 0) {
            for (UserAnalytical u : queryResult) {
                result.add(UserAnalyticalDTO.fromAO(u));
            }
        }
        return result;
    }

    /**
     * Returns an empty array when ActiveObjects is unavailable. BETWEEN includes both bounds.
     */
    public UserAnalytical[] getByPeriod(Date startDate, Date endDate) {
        if (!UtilRepository.checkAO(ao)) {
            return new UserAnalytical[]{};
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called getByPeriod ");
        }
        UserAnalytical[] queryResult = ao.find(UserAnalytical.class,
                Query.select().where("ACTION_DATE BETWEEN ? AND ?", startDate, endDate)
        );
        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully fetch result for getByPeriod");
        }
        return queryResult;
    }

    /**
     * Example: 3 gives "?,?,?", and 0 gives an empty string.
     */
    private String preparePlaceholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Copies arr to positions 2 onward and puts el1 and el2 at positions 0 and 1, in that order.
     */
    private static Object[] prepend(Object[] arr, Object el1,Object el2) {
        final Object[] newArgs = new Object[arr.length + 2];

        // copy params starting from idx 2
        System.arraycopy(arr, 0, newArgs, 2, arr.length);
        newArgs[0] = el1;
        newArgs[1] = el2;

        return newArgs;
    }

    /**
     * The "1=1" condition matches every row. Returns the deleted count, or -1 after logging any
     * exception.
     */
    public int deleteAll() {
        try {
            return ao.deleteWithSQL(UserAnalytical.class, "1=1");
        } catch (Exception ex) {
            LOG.error("Error while deleting all records", ex);
        }
        return -1;
    }


}
