/*
 * Reads and deletes user session-tracking rows (the NAVUSER table) and reads group memberships and
 * user view history, building each Querydsl SQL query inside a lambda passed to the injected
 * DatabaseAccessor. Most query methods follow one pattern. They join membership rows to user and
 * group rows and left-join NAVUSER on the lowercased user name, so members with no tracking row
 * still appear with null tracking columns. They then filter by the lowercased group name, sort by
 * last access time with nulls first, and page with offset and limit. The private converters at the
 * end turn fetched tuples into NavUserDTO, UserHistoryDTO or comma-joined membership strings. The
 * accessor is the only shared state, and every call builds its own query.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.SubQueryExpression;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;

import de.landevex.jira.addon.IUM.model.NavUserDTO;
import de.landevex.jira.addon.IUM.model.UserHistoryDTO;
import de.landevex.jira.addon.IUM.tables.QAppUser;
import de.landevex.jira.addon.IUM.tables.QGroup;
import de.landevex.jira.addon.IUM.tables.QMembership;
import de.landevex.jira.addon.IUM.tables.QNavUser;
import de.landevex.jira.addon.IUM.tables.QUser;
import de.landevex.jira.addon.IUM.tables.QUserHistory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exported as a service under its own class type and registered as a named bean, so other
 * components receive it by injection.
 */
@ExportAsService(PocketRepository.class)
@Named("PocketRepository")
public class PocketRepository {
    /**
     * Every query method writes its generated SQL and parameters at debug level, and only after
     * checking that debug is enabled.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PocketRepository.class);

    /**
     * Runs each lambda with a database connection; every public method hands its whole query to
     * run and returns whatever the lambda returns.
     */
    private final DatabaseAccessor databaseAccessor;

    /**
     * The accessor comes only through the constructor and is never reassigned.
     */
    public PocketRepository(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }


    /**
     * Pages through the active members of a group, oldest last access first. Unlike
     * getOldestUsers, it starts the left join from the membership row and matches NAVUSER against
     * the membership's lowercased child name, not the user table's lower name.
     */
    @Deprecated
    public List<NavUserDTO> getAllNavUserForGroup(String groupName, int offset, int ctx){
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            // Selects all NAVUSER columns plus the membership's child and parent names, which the
            // converter uses as the user and group names of each DTO.
            List<Path<?>> path = QNavUser.NAVUSER.getColumns();
            path.add(QMembership.MEMBERSHIP.childName);
            path.add(QMembership.MEMBERSHIP.parentName);
            // Example of paging: offset 20 with ctx 10 returns rows 21 to 30 of the ordering.
            // Members without a NAVUSER row have a null lastAccessTime, and nullsFirst puts them
            // ahead of everyone who has one.
            SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0])).from(QMembership.MEMBERSHIP)
                    .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.toLowerCase().eq(QMembership.MEMBERSHIP.lowerChildName))
                    .innerJoin(QUser.USER).on(QUser.USER.id.eq(QMembership.MEMBERSHIP.childId))
                    .where(QUser.USER.active.eq(1).and(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase())))
                    .orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst()).offset(offset).limit(ctx);

            // The guard skips building the SQL string when debug is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("getAllNavUserForGroup SQL = " + sqlQuery.toString());
                LOG.debug("getAllNavUserForGroup groupName = " + groupName);
                LOG.debug("getAllNavUserForGroup offset = " + offset);
                LOG.debug("getAllNavUserForGroup ctx = " + ctx);
            }
            return sqlQuery.fetch();
        });
        return convertTuplesToNavUserDTO(tuples);
    }

    /**
     * Method returns alll users of a group. It also adds the users nav-history information
     */
    public List<NavUserDTO> getOldestUsers(String groupName, int offset, int ctx) {
        // Lists all members of the group with no active-flag condition, so disabled users are
        // included. Ordering and paging match the other getOldestUsers overload.
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            List<Path<?>> path = QNavUser.NAVUSER.getColumns();
            path.add(QMembership.MEMBERSHIP.childName);
            path.add(QMembership.MEMBERSHIP.parentName);
            SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0])).from(QMembership.MEMBERSHIP)
                    .innerJoin(QUser.USER).on(QUser.USER.id.eq(QMembership.MEMBERSHIP.childId))
                    .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.toLowerCase().eq(QUser.USER.lowerUserName))
                    .where(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()))
                    .orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst()).offset(offset).limit(ctx);

            if (LOG.isDebugEnabled()) {
                LOG.debug("getOldestUsers SQL = " + sqlQuery.toString());
                LOG.debug("getOldestUsers groupName = " + groupName);
                LOG.debug("getOldestUsers offset = " + offset);
                LOG.debug("getOldestUsers ctx = " + ctx);
            }
            // Fetches inside the lambda so the rows can be logged before they are returned. With
            // debug on, each tuple is converted once for the log and again by
            // convertTuplesToNavUserDTO.
            List<Tuple> list = sqlQuery.fetch();
            if (LOG.isDebugEnabled()){
                for (Tuple tuple : list){
                    LOG.debug("getNavUserForGroupLtTime tuple: " + convertTupleToNavUserDTO(tuple));
                }
            }
            return list;
        });
        return convertTuplesToNavUserDTO(tuples);
    }

    /**
     * Method returns the active users of a group that are not members of the filter group.
     * It also adds the users nav-history information
     */
    public List<NavUserDTO> getOldestUsers(String groupName, String filterGroup, int offset, int ctx) {
        // A null or empty filterGroup becomes null, which turns off exclusion. Otherwise the name
        // is lowercased to match lowerParentName.
        String filterGroupName = StringUtils.isEmpty(filterGroup) ? null : filterGroup.toLowerCase();
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            // Adds the user's display name and email to the projection; the converter copies them
            // into the DTO. In the other NAVUSER queries those DTO fields stay null.
            List<Path<?>> path = QNavUser.NAVUSER.getColumns();
            path.add(QUser.USER.displayName);
            path.add(QUser.USER.emailAddress);
            path.add(QMembership.MEMBERSHIP.childName);
            path.add(QMembership.MEMBERSHIP.parentName);

            // The subquery yields the lowercased names of every member of the filter group and is
            // built only when a filter is set. The NOT IN condition below compares it with
            // lowerChildName.
            SubQueryExpression<String> filterQuery;
            if (filterGroupName == null) filterQuery = null;
            else filterQuery = (SubQueryExpression<String>) databaseConnection.select(QMembership.MEMBERSHIP.lowerChildName)
                        .from(QMembership.MEMBERSHIP)
                        .where(QMembership.MEMBERSHIP.lowerParentName.eq(filterGroupName));
            // The inner join to GROUP keeps only memberships whose parent id matches a group row.
            // The left join to NAVUSER keeps untracked users.
            SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0])).from(QMembership.MEMBERSHIP)
                    .innerJoin(QUser.USER).on(QUser.USER.id.eq(QMembership.MEMBERSHIP.childId))
                    .innerJoin(QGroup.GROUP).on(QGroup.GROUP.id.eq(QMembership.MEMBERSHIP.parentId))
                    .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.toLowerCase().eq(QUser.USER.lowerUserName));

            // Example: groupName "Staff" with filterGroup "Licensed" returns active members of
            // staff whose lowercased name is not among the members of licensed. Without a filter,
            // only the active flag and group name apply.
            if (filterGroupName != null)
                sqlQuery.where(QUser.USER.active.eq(1).and(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()))
                    .and(QMembership.MEMBERSHIP.lowerChildName.notIn(filterQuery)));
            else
                sqlQuery.where(QUser.USER.active.eq(1).and(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase())));
            // Ordering and paging are applied after the where clause, so the offset counts only
            // rows that passed the filter.
            sqlQuery.orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst()).offset(offset).limit(ctx);

            if (LOG.isDebugEnabled()) {
                LOG.debug("getOldestUsers SQL = " + sqlQuery.toString());
                if (filterGroupName != null){
                    LOG.debug("getOldestUsers filterGroup = " + filterGroup);
                    // filterQuery is only non-null inside this branch, so its toString is reached
                    // only when a filter exists.
                    LOG.debug("getOldestUsers filterQuery = " + filterQuery.toString());
                }
                LOG.debug("getOldestUsers groupName = " + groupName);
                LOG.debug("getOldestUsers offset = " + offset);
                LOG.debug("getOldestUsers ctx = " + ctx);
            }
            List<Tuple> list = sqlQuery.fetch();
            if (LOG.isDebugEnabled()){
                for (Tuple tuple : list){
                    LOG.debug("getNavUserForGroupLtTime tuple: " + convertTupleToNavUserDTO(tuple));
                }
            }
            return list;
        });
        return convertTuplesToNavUserDTO(tuples);
    }

    /**
     * Method counts the active users of a group that are not members of the filter group.
     * @return the count of all older users
     */
    public long countOldestUsers(String groupName, String filterGroup) {
        // Gives the total for paging through getOldestUsers(groupName, filterGroup, offset, ctx).
        // It uses the same joins and the same predicate, so the count equals the number of rows
        // that method can page through.
        String filterGroupName = StringUtils.isEmpty(filterGroup) ? null : filterGroup.toLowerCase();
        return databaseAccessor.run(databaseConnection -> {
            SubQueryExpression<String> filterQuery;
            if (filterGroupName == null) filterQuery = null;
            else filterQuery = (SubQueryExpression<String>) databaseConnection.select(QMembership.MEMBERSHIP.lowerChildName)
                        .from(QMembership.MEMBERSHIP)
                        .where(QMembership.MEMBERSHIP.lowerParentName.eq(filterGroupName.toLowerCase()));

            // An empty select is enough here because only the row count is read.
            SQLQuery<Tuple> sqlQuery = databaseConnection.select().from(QMembership.MEMBERSHIP)
                    .innerJoin(QUser.USER).on(QUser.USER.id.eq(QMembership.MEMBERSHIP.childId))
                    .innerJoin(QGroup.GROUP).on(QGroup.GROUP.id.eq(QMembership.MEMBERSHIP.parentId))
                    .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.toLowerCase().eq(QUser.USER.lowerUserName));
            // The null check chooses between the plain predicate and the one with the NOT IN
            // exclusion, mirroring the paged query.
            if (filterGroupName == null)
                sqlQuery.where(QUser.USER.active.eq(1).and(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase())));
            else
                sqlQuery.where(QUser.USER.active.eq(1).and(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()))
                                .and(QMembership.MEMBERSHIP.lowerChildName.notIn(filterQuery)));
            if (LOG.isDebugEnabled()) {
                LOG.debug("countOldestUsers SQL = " + sqlQuery.toString());
                if (filterGroupName != null){
                    LOG.debug("countOldestUsers filterGroup = " + filterGroup);
                    LOG.debug("countOldestUsers filterQuery = " + filterQuery.toString());
                }
                LOG.debug("countOldestUsers groupName = " + groupName);
            }
            // fetchCount runs the query as a count and returns it as a long, ignoring any ordering
            // or paging.
            return sqlQuery.fetchCount();
        });
    }

    /**
     * Privat method to get a list of users from a group whose last access is older than the timestamp
     * @param newestUsers List of usernames which should NOT be included for pagination
     */
    private List<NavUserDTO> getNavUserForGroupLtTime(String groupName, List<String> newestUsers, boolean onlyActive, Timestamp timestamp, int offset, int ctx){
        // Members qualify when their lastAccessTime is strictly before timestamp or when they have
        // no NAVUSER row. A user seen at exactly timestamp is excluded. newestUsers is compared
        // with USER.lowerUserName, so only lowercase entries can match and exclude a user.
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            List<Path<?>> path = QNavUser.NAVUSER.getColumns();
            path.add(QMembership.MEMBERSHIP.childName);
            path.add(QMembership.MEMBERSHIP.parentName);
            SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0])).from(QMembership.MEMBERSHIP)
                    .innerJoin(QUser.USER).on(QUser.USER.id.eq(QMembership.MEMBERSHIP.childId))
                    .innerJoin(QGroup.GROUP).on(QGroup.GROUP.id.eq(QMembership.MEMBERSHIP.parentId))
                    .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.toLowerCase().eq(QUser.USER.lowerUserName));
            // When onlyActive is true, the active flag must be 1. The other branch drops that
            // condition and keeps every member, active or not.
            if (onlyActive)
                sqlQuery.where(QUser.USER.active.eq(1).and(QUser.USER.lowerUserName.notIn(newestUsers)).and(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()))
                        .and(QNavUser.NAVUSER.lastAccessTime.lt(timestamp).or(QNavUser.NAVUSER.lastAccessTime.isNull()))
                );
            else
                sqlQuery.where(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()).and(QUser.USER.lowerUserName.notIn(newestUsers))
                        .and(QNavUser.NAVUSER.lastAccessTime.lt(timestamp).or(QNavUser.NAVUSER.lastAccessTime.isNull()))
                );
            // Ordering puts untracked users first, then the longest-unseen users, before offset
            // and limit are applied.
            sqlQuery.orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst()).offset(offset).limit(ctx);
            if (LOG.isDebugEnabled()){
                LOG.debug("getNavUserForGroupLtTime SQL = " + sqlQuery.toString());
                LOG.debug("getNavUserForGroupLtTime groupName = " + groupName.toLowerCase());
                LOG.debug("getNavUserForGroupLtTime newestUsers = " + String.join(",",newestUsers));
                LOG.debug("getNavUserForGroupLtTime timestamp = " + timestamp);
                LOG.debug("getNavUserForGroupLtTime offset = " + offset);
                LOG.debug("getNavUserForGroupLtTime ctx = " + ctx);
            }
            List<Tuple> list = sqlQuery.fetch();
            if (LOG.isDebugEnabled()){
                for (Tuple tuple : list){
                    LOG.debug("getNavUserForGroupLtTime tuple: " + convertTupleToNavUserDTO(tuple));
                }
            }
            return list;
        });
        return convertTuplesToNavUserDTO(tuples);
    }

    /**
     * Delegates with onlyActive true, so only users whose active flag is 1 are returned.
     */
    public List<NavUserDTO> getNavUserActiveForGroupLtTime(String groupName, List<String> newestUsers, Timestamp timestamp, int offset, int ctx){
        return getNavUserForGroupLtTime(groupName, newestUsers, true, timestamp, offset, ctx);
    }

    /**
     * Delegates with onlyActive false, which removes the active-flag condition entirely. Active
     * and inactive members are both returned.
     */
    public List<NavUserDTO> getNavUserDisableForGroupLtTime(String groupName, List<String> newestUsers, Timestamp timestamp, int offset, int ctx){
        return getNavUserForGroupLtTime(groupName, newestUsers, false, timestamp, offset, ctx);
    }


    /**
     * Returns one row per group member that has view history, with their latest lastViewed value.
     * The inner joins drop members who have no history rows.
     */
    @Deprecated
    public List<UserHistoryDTO> getAllUserHistoryForGroup(String groupName, int offset, int ctx){
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            // History rows store the user key in their userName column, so they join APP_USER on
            // userKey. APP_USER then joins membership on the lowercased name. Grouping by key and
            // lower name collapses each user's history into one max value, aliased lastViewedDate.
            SQLQuery<Tuple> sqlQuery = databaseConnection.select(QAppUser.APP_USER.userKey, QAppUser.APP_USER.lowerUserName, QUserHistory.USER_HISTORY.lastViewed.max().as("lastViewedDate")).from(QUserHistory.USER_HISTORY)
                    .innerJoin(QAppUser.APP_USER).on(QAppUser.APP_USER.userKey.eq(QUserHistory.USER_HISTORY.userName))
                    .innerJoin(QMembership.MEMBERSHIP).on(QMembership.MEMBERSHIP.lowerChildName.eq(QAppUser.APP_USER.lowerUserName))
                    .where(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()))
                    .groupBy(QAppUser.APP_USER.userKey, QAppUser.APP_USER.lowerUserName)
                    .orderBy(new OrderSpecifier(com.querydsl.core.types.Order.ASC, QUserHistory.USER_HISTORY.lastViewed.max()).nullsFirst())
                    .offset(offset).limit(ctx);
            if (LOG.isDebugEnabled()) {
                LOG.debug("getAllUserHistoryForGroup SQL = " + sqlQuery.toString());
                LOG.debug("getAllUserHistoryForGroup groupName = " + groupName);
                LOG.debug("getAllUserHistoryForGroup offset = " + offset);
                LOG.debug("getAllUserHistoryForGroup ctx = " + ctx);
            }
            List<Tuple> list = sqlQuery.fetch();
            if (LOG.isDebugEnabled()){
                for (Tuple tuple : list){
                    LOG.debug("getNavUserForGroupLtTime tuple: " + convertTupleToNavUserDTO(tuple));
                }
            }
            return list;
        });
        return convertTuplesToUserHistoryDTO(tuples);
    }

    @Deprecated
    public List<UserHistoryDTO> getOldestUsersFromUserHistory(String groupName, int offset, int ctx){
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            SQLQuery<Tuple> sqlQuery = databaseConnection.select(QAppUser.APP_USER.userKey, QAppUser.APP_USER.lowerUserName, QUserHistory.USER_HISTORY.lastViewed.max().as("lastViewedDate")).from(QUserHistory.USER_HISTORY)
                    .innerJoin(QAppUser.APP_USER).on(QAppUser.APP_USER.userKey.eq(QUserHistory.USER_HISTORY.userName))
                    .innerJoin(QMembership.MEMBERSHIP).on(QMembership.MEMBERSHIP.lowerChildName.eq(QAppUser.APP_USER.lowerUserName))
                    .where(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()))
                    .groupBy(QAppUser.APP_USER.userKey, QAppUser.APP_USER.lowerUserName)
                    .orderBy(new OrderSpecifier(com.querydsl.core.types.Order.ASC, QUserHistory.USER_HISTORY.lastViewed.max()).nullsFirst())
                    .offset(offset).limit(ctx);

            if (LOG.isDebugEnabled()) {
                LOG.debug("getOldestUsersBasedOnUserHistory SQL = " + sqlQuery.toString());
                LOG.debug("getOldestUsersBasedOnUserHistory groupName = " + groupName);
                LOG.debug("getOldestUsersBasedOnUserHistory offset = " + offset);
                LOG.debug("getOldestUsersBasedOnUserHistory ctx = " + ctx);
            }
            List<Tuple> list = sqlQuery.fetch();
            if (LOG.isDebugEnabled()){
                for (Tuple tuple : list){
                    LOG.debug("getNavUserForGroupLtTime tuple: " + convertTupleToNavUserDTO(tuple));
                }
            }
            return list;
        });
        return convertTuplesToUserHistoryDTO(tuples);
    }

    /**
     * Keeps users whose latest view is before timestamp. The having clause works on the grouped
     * max, which is compared with timestamp.getTime() as epoch milliseconds.
     */
    public List<UserHistoryDTO> getUserHistoryForGroupLtTime(String groupName, Timestamp timestamp, int offset, int ctx){

        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            // Example: if timestamp.getTime() is 1,000,000, a user whose max lastViewed is 999,999
            // is kept and one at 1,000,000 is dropped. A user whose max is null is kept through
            // the isNull branch.
            SQLQuery<Tuple> sqlQuery = databaseConnection.select(QAppUser.APP_USER.userKey, QAppUser.APP_USER.lowerUserName, QUserHistory.USER_HISTORY.lastViewed.max().as("lastViewedDate")).from(QUserHistory.USER_HISTORY)
                    .innerJoin(QAppUser.APP_USER).on(QAppUser.APP_USER.userKey.eq(QUserHistory.USER_HISTORY.userName))
                    .innerJoin(QMembership.MEMBERSHIP).on(QMembership.MEMBERSHIP.lowerChildName.eq(QAppUser.APP_USER.lowerUserName))
                    .where(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()))
                    .groupBy(QAppUser.APP_USER.userKey, QAppUser.APP_USER.lowerUserName)
                    .having(QUserHistory.USER_HISTORY.lastViewed.max().lt(timestamp.getTime()).or(QUserHistory.USER_HISTORY.lastViewed.max().isNull()))
                    .orderBy(new OrderSpecifier(com.querydsl.core.types.Order.ASC, QUserHistory.USER_HISTORY.lastViewed.max()).nullsFirst())
                    .offset(offset).limit(ctx);
            if (LOG.isDebugEnabled()){
                LOG.debug("getUserHistoryForGroupLtTime SQL = " + sqlQuery.toString());
                LOG.debug("getUserHistoryForGroupLtTime groupName = " + groupName);
                LOG.debug("getUserHistoryForGroupLtTime timestamp = " + timestamp);
                LOG.debug("getUserHistoryForGroupLtTime offset = " + offset);
                LOG.debug("getUserHistoryForGroupLtTime ctx = " + ctx);
            }
            return sqlQuery.fetch();
        });
        return convertTuplesToUserHistoryDTO(tuples);
    }


    /**
     * Passes offset -1 and ctx 0, which turns paging off and returns every matching row.
     */
    public List<NavUserDTO> getNavUserForGroupWithGroupLtTime(String fromGroupName, String withGroupName, Timestamp timestamp) {

        return getNavUserForGroupWithGroupLtTime(fromGroupName, withGroupName, timestamp, -1, 0);
    }

    public List<NavUserDTO> getNavUserForGroupWithGroupLtTime(String fromGroupName, String withGroupName, Timestamp timestamp, int offset, int ctx){
        // Null group names are replaced before toLowerCase is called on them, so a null argument
        // does not throw here.
        String fromGroupNameLowerCase = fromGroupName != null ? fromGroupName.toLowerCase() : "";
        String withGroupNameLowerCase = withGroupName != null ? withGroupName.toLowerCase() : "";
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            List<Path<?>> path = QNavUser.NAVUSER.getColumns();
            path.add(QUser.USER.userName);
            path.add(QGroup.GROUP.groupName);
            // Joins membership and group twice, under two aliases, so a user appears only if they
            // belong to both fromGroupName and withGroupName. USER.userName and GROUP.groupName
            // are selected because no membership name columns are projected; the converter falls
            // back to these two.
            SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0]))
                    .from(QUser.USER)
                    .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.toLowerCase().eq(QUser.USER.lowerUserName))
                    .innerJoin(QMembership.MEMBERSHIP).on(QUser.USER.id.eq(QMembership.MEMBERSHIP.childId))
                    .innerJoin(QGroup.GROUP).on(QGroup.GROUP.id.eq(QMembership.MEMBERSHIP.parentId),QGroup.GROUP.lowerGroupName.eq(fromGroupNameLowerCase))
                    .innerJoin(QMembership.MEMBERSHIP2).on(QUser.USER.id.eq(QMembership.MEMBERSHIP2.childId))
                    .innerJoin(QGroup.GROUP2).on(QGroup.GROUP2.id.eq(QMembership.MEMBERSHIP2.parentId),QGroup.GROUP2.lowerGroupName.eq(withGroupNameLowerCase))
                    ;
            // Keeps users whose last access is strictly before timestamp, plus users with no
            // NAVUSER row.
            sqlQuery.where(QNavUser.NAVUSER.lastAccessTime.lt(timestamp).or(QNavUser.NAVUSER.lastAccessTime.isNull()));
            sqlQuery.orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst());
            // an offset of -1 means: no paging
            if (offset != -1){
                // Example: offset 40 with ctx 20 returns rows 41 to 60 of the nulls-first,
                // oldest-first ordering.
                sqlQuery.offset(offset).limit(ctx);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("getNavUserForGroupWithGroupLtTime SQL = " + sqlQuery.toString());
                LOG.debug("getNavUserForGroupWithGroupLtTime groupName = " + fromGroupNameLowerCase);
                LOG.debug("getNavUserForGroupWithGroupLtTime withGroupName = " + withGroupNameLowerCase);
                LOG.debug("getNavUserForGroupWithGroupLtTime timestamp = " + timestamp);
                LOG.debug("getNavUserForGroupWithGroupLtTime offset = " + offset);
                LOG.debug("getNavUserForGroupWithGroupLtTime ctx = " + ctx);
            }
            List<Tuple> list = sqlQuery.fetch();
            if (LOG.isDebugEnabled()){
                for (Tuple tuple : list){
                    LOG.debug("getNavUserForGroupLtTime tuple: " + convertTupleToNavUserDTO(tuple));
                }
            }
            return list;
        });
        return convertTuplesToNavUserDTO(tuples);
    }

    /**
     * Matches NAVUSER rows case-insensitively on user name and can return several rows. Only
     * NAVUSER columns are selected, so the DTO name and group fields stay null.
     */
    public List<NavUserDTO> getNavUserForUserName(String username){
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            List<Path<?>> path = QNavUser.NAVUSER.getColumns();
            SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0])).from(QNavUser.NAVUSER).where(QNavUser.NAVUSER.userName.toLowerCase().eq(username.toLowerCase()));
            if (LOG.isDebugEnabled()) {
                LOG.debug("getOldestUsers SQL = " + sqlQuery.toString());
                LOG.debug("getOldestUsers username = " + username);
            }
            return sqlQuery.fetch();
        });
        return convertTuplesToNavUserDTO(tuples);
    }

    /**
     * Deletes every NAVUSER row whose user name matches case-insensitively. It returns the count
     * of rows removed, 0 if none match.
     */
    public long deleteNavUserForUserName(String username){
        return databaseAccessor.run(databaseConnection -> {
            SQLDeleteClause sqlDeleteClause = databaseConnection.delete(QNavUser.NAVUSER).where(QNavUser.NAVUSER.userName.toLowerCase().eq(username.toLowerCase()));
            if (LOG.isDebugEnabled()) {
                LOG.debug("getOldestUsers SQL = " + sqlDeleteClause.toString());
                LOG.debug("getOldestUsers username = " + username);
            }
            return sqlDeleteClause.execute();
        });
    }


    @Deprecated
    public List<String> getMembershipForUser(String username){
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            List<Path<?>> path = QMembership.MEMBERSHIP.getColumns();
            SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0])).from(QMembership.MEMBERSHIP).where(QMembership.MEMBERSHIP.lowerChildName.eq(username.toLowerCase()));
            if (LOG.isDebugEnabled()) {
                LOG.debug("getMmebershipForUser SQL = " + sqlQuery.toString());
            }
            return sqlQuery.fetch();
        });
        return convertTuplesToUserMembership(tuples);
    }

    /**
     * Renders each active member of the group as a string. User columns are added to the
     * projection so the converter can append them; the group columns are selected but not written
     * into the string.
     */
    public List<String> getMembershipForGroup(String groupName){
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            List<Path<?>> path = QMembership.MEMBERSHIP.getColumns();
            path.add(QUser.USER.id);
            path.add(QUser.USER.directoryId);
            path.add(QUser.USER.userName);
            path.add(QUser.USER.lowerUserName);
            path.add(QGroup.GROUP.id);
            path.add(QGroup.GROUP.groupName);
            path.add(QGroup.GROUP.lowerGroupName);
            SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0])).from(QMembership.MEMBERSHIP)
                    .innerJoin(QUser.USER).on(QUser.USER.id.eq(QMembership.MEMBERSHIP.childId))
                    .innerJoin(QGroup.GROUP).on(QGroup.GROUP.id.eq(QMembership.MEMBERSHIP.parentId))
                    .where(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()).and(QUser.USER.active.eq(1)));
            if (LOG.isDebugEnabled()) {
                LOG.debug("getMmebershipForUser SQL = " + sqlQuery.toString());
                LOG.debug("getMmebershipForUser groupName = " + groupName.toLowerCase());
            }
            return sqlQuery.fetch();
        });
        return convertTuplesToUserMembership(tuples);
    }







    /**
     * Private method to convert a list of database-tuples to a list of NavUserDTO
     */
    private List<NavUserDTO> convertTuplesToNavUserDTO(List<Tuple> tuples) {
        // Keeps the order of the fetched tuples, so the SQL ordering carries through to the
        // result.
        List<NavUserDTO> retVal = new ArrayList<NavUserDTO>();
        for (Tuple tuple : tuples){
            retVal.add(convertTupleToNavUserDTO(tuple));
        }
        return retVal;
    }

    /**
     * Private method to convert a single database-tuple to a NavUserDTO
     */
    private NavUserDTO convertTupleToNavUserDTO(Tuple tuple) {
        // Columns that are not in a query's projection come back null from the tuple. The null
        // checks below use this to fill fields from whichever tables the calling query selected.
        NavUserDTO navUserDTO = new NavUserDTO();
        // A null NAVUSER id means the left join found no tracking row. In that case every tracking
        // field keeps the DTO's default.
        if (tuple.get(QNavUser.NAVUSER.id) != null) {
            navUserDTO.setID(tuple.get(QNavUser.NAVUSER.id));
            navUserDTO.setRequestCount(tuple.get(QNavUser.NAVUSER.requestCount));
            navUserDTO.setASessionId(tuple.get(QNavUser.NAVUSER.asessionId));
            navUserDTO.setSessionId(tuple.get(QNavUser.NAVUSER.sessionId));
            navUserDTO.setUserName(tuple.get(QNavUser.NAVUSER.userName));
            navUserDTO.setLastAccessTime(tuple.get(QNavUser.NAVUSER.lastAccessTime));
            navUserDTO.setCreationTime(tuple.get(QNavUser.NAVUSER.creationTime));
            navUserDTO.setInvalidateSessionFlag(tuple.get(QNavUser.NAVUSER.invalidateSessionFlag));
        }
        // Membership names are preferred; the USER and GROUP names are used only when they are
        // null. That is the case in getNavUserForGroupWithGroupLtTime, which selects those
        // instead.
        navUserDTO.setUserNameEx(tuple.get(QMembership.MEMBERSHIP.childName));
        navUserDTO.setGroupNameEx(tuple.get(QMembership.MEMBERSHIP.parentName));
        if (navUserDTO.getUserNameEx() == null)
            navUserDTO.setUserNameEx(tuple.get(QUser.USER.userName));
        if (navUserDTO.getGroupNameEx() == null)
            navUserDTO.setGroupNameEx(tuple.get(QGroup.GROUP.groupName));
        // Display name and email are filled only by queries that select them, like the
        // four-argument getOldestUsers.
        navUserDTO.setDisplayNameEx(tuple.get(QUser.USER.displayName));
        navUserDTO.setUserEmailEx(tuple.get(QUser.USER.emailAddress));
        // lastViewed is a Long of epoch milliseconds, turned into a Date only when present.
        navUserDTO.setLastViewTime(tuple.get(QUserHistory.USER_HISTORY.lastViewed) != null ?
                new Date(tuple.get(QUserHistory.USER_HISTORY.lastViewed)) : null);
        return navUserDTO;
    }

    /**
     * Private method to convert a list of database-tuples to a list of UserHistoryDTO
     */
    private List<UserHistoryDTO> convertTuplesToUserHistoryDTO(List<Tuple> tuples) {
        // Converts each tuple in fetch order into a UserHistoryDTO.
        List<UserHistoryDTO> retVal = new ArrayList<UserHistoryDTO>();
        for (Tuple tuple : tuples){
            retVal.add(convertTupleToHistoryModel(tuple));
        }
        return retVal;
    }

    /**
     * Private method to convert a single database-tuple to a UserHistoryDTO
     */
    private UserHistoryDTO convertTupleToHistoryModel(Tuple tuple) {
        UserHistoryDTO userHistoryDTO = new UserHistoryDTO();
        // The DTO's user name comes from the lowercased column, so it is always lower case.
        userHistoryDTO.setUserName(tuple.get(QAppUser.APP_USER.lowerUserName));
        userHistoryDTO.setUserKey(tuple.get(QAppUser.APP_USER.userKey));
        // The aggregate is read back with an expression built the same way as in the select, max
        // plus the lastViewedDate alias, so it matches the projected column.
        Long lastViewedDate = tuple.get(QUserHistory.USER_HISTORY.lastViewed.max().as("lastViewedDate"));
        userHistoryDTO.setLastViewTime(lastViewedDate != null ? new Date(lastViewedDate) : null);
        return userHistoryDTO;
    }

    /**
     * Produces one string per fetched tuple, in fetch order.
     */
    private List<String> convertTuplesToUserMembership(List<Tuple> tuples) {
        List<String> retVal = new ArrayList<>();
        for (Tuple tuple : tuples){
            retVal.add(convertTupleToMembershipModel(tuple));
        }
        return retVal;
    }
    /**
     * Joins the fields with ", " in a fixed order: membership id, child and parent names (each
     * plain and lowercased), group type, membership type, then labelled directory, user and group
     * ids and the user columns. A missing value is written as "null" by String.valueOf, by string
     * concatenation or by the joining collector.
     */
    private String convertTupleToMembershipModel(Tuple tuple) {
        List<String> membership = new ArrayList<String>();
        membership.add(String.valueOf(tuple.get(QMembership.MEMBERSHIP.id)));
        membership.add(tuple.get(QMembership.MEMBERSHIP.childName));
        membership.add(tuple.get(QMembership.MEMBERSHIP.lowerChildName));
        membership.add(tuple.get(QMembership.MEMBERSHIP.parentName));
        membership.add(tuple.get(QMembership.MEMBERSHIP.lowerParentName));
        membership.add(tuple.get(QMembership.MEMBERSHIP.groupType));
        membership.add(String.valueOf(tuple.get(QMembership.MEMBERSHIP.membershipType)));
        membership.add("Membership.directoryId-" + String.valueOf( tuple.get(QMembership.MEMBERSHIP.directoryId)));
        membership.add("Membership.userId=" + String.valueOf( tuple.get(QMembership.MEMBERSHIP.childId)));
        membership.add("Membership.groupId=" + String.valueOf( tuple.get(QMembership.MEMBERSHIP.parentId)));
        membership.add("User.id=" + String.valueOf( tuple.get(QUser.USER.id)));
        membership.add("User.directoryId=" + String.valueOf( tuple.get(QUser.USER.directoryId)));
        membership.add("User.userName=" + tuple.get(QUser.USER.userName));
        membership.add("User.lowerUserName=" + tuple.get(QUser.USER.lowerUserName));

        return membership.stream().collect(Collectors.joining(", "));
    }
}
