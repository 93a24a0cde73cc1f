/*
 * Stores and reads NavUser rows through Active Objects, keeping one row per user name with the
 * request count, session ids and last access time. update is the write path: it looks the user up
 * with getByUserName and creates a row if none exists. Otherwise it keeps the most recently
 * accessed row, deletes any others for that user and refreshes the one it kept. The finder methods
 * build SQL where clauses with one ? placeholder per value, and the ones ordered by
 * LAST_ACCESS_TIME let callers take the newest or the oldest rows first. Deletes go through
 * deleteWithSQL for bulk removal by condition, or through delete for a single entity.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.model.NavUser;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService({NavUserRepository.class})
@Named("NavUserRepository")
public class NavUserRepository {
    private static  final Logger logger = LoggerFactory.getLogger(NavUserRepository.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public NavUserRepository(ActiveObjects ao) {
        this.ao = ao;
    }



    // Returns null without touching the database when UtilRepository.checkAO reports that Active
    // Objects cannot be used yet; otherwise it returns the created or refreshed row.
    public NavUser update(Long id, String asessionId, final String sessionId, final Long requestCount, final String userName) {
       if(!UtilRepository.checkAO(ao)){return null;}

        // getByUserName sorts by LAST_ACCESS_TIME DESC, so index 0 is the most recently accessed
        // row for this user.
        NavUser[] navUsers = getByUserName(userName);
        if (navUsers.length == 0) {
            // Keys are the table's column names, as ao.create expects for a new row; CREATION_TIME
            // is set only here, so later updates leave it unchanged.
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("REQUEST_COUNT", requestCount);
            values.put("USER_NAME", userName);
            values.put("LAST_ACCESS_TIME", new Date());
            values.put("CREATION_TIME", new Date());
            values.put("ASESSION_ID", asessionId);
            values.put("SESSION_ID", sessionId);

            return ao.create(NavUser.class, values);
        }


        // Example: three rows for one user leave only navUsers[0]; the rows at indexes 1 and 2 are
        // deleted.
        if(navUsers.length> 1){
            //remove all records except the freshest
            //as a side effect, it removes dirty records from the DB
            for(int i = 1; i< navUsers.length;i++){
                ao.delete(navUsers[i]);
            }

        }
        // The surviving row is changed in place, and save() is what writes the changed fields to
        // the database; the setters alone do not persist anything.
        NavUser navUser = navUsers[0];
        navUser.setRequestCount(requestCount);
        navUser.setLastAccessTime(new Date());
        navUser.setUserName(userName);
        navUser.setASessionId(asessionId);
        navUser.setSessionId(sessionId);

        navUser.save();
        return navUser;

    }

    public NavUser[] getBySession(String asessionId, final String sessionId) {

        if(logger.isDebugEnabled()){logger.debug("Called getAllByUsers for session {} asession {} ", asessionId,sessionId);}


        // Newest first, the same order as getByUserName, so index 0 is the latest row for this
        // session pair.
        final NavUser[] queryResult = ao.find(NavUser.class,
                Query.select().where("ASESSION_ID = ? AND SESSION_ID = ? ", asessionId, sessionId)
                        .order("LAST_ACCESS_TIME DESC")
                );

        if(logger.isDebugEnabled()){logger.debug("Successfully fetch result for session {} asession {} ", asessionId,sessionId);}
        return queryResult;
    }

    public NavUser[] getByUserName(final String userName) {

        if(logger.isDebugEnabled()){logger.debug("Called getByUserName for userName {} ", userName);}


        final NavUser[] queryResult = ao.find(NavUser.class,
                    Query.select().where("USER_NAME = ? ", userName)
                            .order("LAST_ACCESS_TIME DESC")
                    );

        if(logger.isDebugEnabled()){logger.debug("Successfully fetch result for userName {} ", userName);}
        return queryResult;
    }

    public NavUser[] getAllByUsers(final String[] userNames) {

        if(logger.isDebugEnabled()){logger.debug("Called getAllByUsers for userNames {}",Arrays.stream(userNames).collect(Collectors.joining(",")));}


        // Builds one ? per name, so {"a","b"} gives "?,?" and the clause becomes USER_NAME in (
        // ?,? ) with the names bound as parameters. An empty array gives an empty string and
        // returns an empty result without querying, since "in ( )" is not valid SQL. A null array
        // throws as soon as it is streamed.
        String placeholderUsers =  Arrays.stream(userNames).map((un)-> "?").collect(Collectors.joining(","));
        if (placeholderUsers.isEmpty()) {
            return new NavUser[0];
        }

        final NavUser[] queryResult = ao.find(NavUser.class,
                Query.select().where("USER_NAME in ( "+placeholderUsers+" )", (Object[])userNames)
        );

        if(logger.isDebugEnabled()){logger.debug("Successfully fetch result for userNames {}",Arrays.stream(userNames).collect(Collectors.joining(",")));}
        return queryResult;
    }


    // Returns at most limit rows among the given users, least recently accessed first because of
    // the ascending order; empty input returns an empty array, as in getAllByUsers.
    public NavUser[] getOldestUsers(final String[] userNames, int limit) {

        if(logger.isDebugEnabled()){logger.debug("Called getAllByUsers for userNames {}",Arrays.stream(userNames).collect(Collectors.joining(",")));}

        String placeholderCommaList = Arrays.stream(userNames).map((un)-> "?").collect(Collectors.joining(","));
        if (placeholderCommaList.isEmpty()) {
            return new NavUser[0];
        }

        final NavUser[] queryResult = ao.find(NavUser.class,
                Query.select().where("USER_NAME in  ( "+placeholderCommaList+" )", (Object[])userNames).order("LAST_ACCESS_TIME ASC").limit(limit)
        );

        if(logger.isDebugEnabled()){logger.debug("Successfully fetch result for userNames {}",Arrays.stream(userNames).collect(Collectors.joining(",")));}
        return queryResult;
    }

    public NavUser[] getAll() {

        if(logger.isDebugEnabled()){logger.debug("Called getAll ");}


        final NavUser[] queryResult = ao.find(NavUser.class, Query.select());

        if(logger.isDebugEnabled()){logger.debug("Successfully fetch result for getAll");}

        return queryResult;
    }


    // Bulk delete matching both session ids; returns the number of rows removed, which is 0 when
    // none match.
    public int deleteBySession(String asessionId,final String sessionId) {
       return ao.deleteWithSQL(NavUser.class,"ASESSION_ID = ? AND SESSION_ID = ? ", asessionId, sessionId);
    }

    // Removes every row for userName whose ID differs from navUser's, leaving that one row, and
    // returns how many were removed; navUser must be non-null because its ID is read for the log
    // and the query.
    public int deleteOldestExceptUsers(String userName, NavUser navUser) {
        if(logger.isDebugEnabled()){logger.debug("Called deleteOldestExceptUsers for userName {} except {}",userName,navUser.getID());}

        int cnt= ao.deleteWithSQL(NavUser.class,"USER_NAME = ? AND ID != ? ", userName, navUser.getID());
        if(logger.isDebugEnabled()){logger.debug("Successfully deleteOldestExceptUsers  for userName {} except {}",userName,navUser.getID());}
        return cnt;
    }


    public void delete(NavUser olderRecord) {
            ao.delete(olderRecord);
    }
}
