/*
 * Reads and clears the add-on's Active Objects tables with raw JDBC, borrowing a connection from
 * DatabaseAccessor.run for each public call. userPeaksForInterval asks getUserPeaksSQL for a
 * dialect-specific query chosen by the JDBC driver name, binds the start and end dates and turns
 * each result row into a UserPeak. userPeaksForInterval2 always runs the PostgreSQL ranking query
 * and builds UserPeakEx rows. truncateTable empties three tables, dropping identifier quotes for
 * MySQL. SQL errors are logged rather than thrown, so callers receive an empty or partly filled
 * list, or false.
 */
package de.landevex.jira.addon.IUM.analytical;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;

import de.landevex.jira.addon.IUM.analytical.model.UserPeak;
import de.landevex.jira.addon.IUM.analytical.model.UserPeakEx;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService(ChartRepository.class)
@Named("ChartRepository")
public class ChartRepository {

    private static final Logger LOG = LoggerFactory.getLogger(ChartRepository.class);

    @ComponentImport
    private final ActiveObjects ao;
    /**
     * Supplies the database connection; each public method does all its work inside one run
     * callback.
     */
    private final DatabaseAccessor jiraDatabaseAccessor;


    /**
     * Sums the activity columns and counts rows for each date and hour, then takes each column's
     * maximum per date separately, so one output row can mix hours: hour 9 with users 5 and queue
     * 0 and hour 10 with users 3 and queue 2 give users 5 and queue 2. The two ? markers are the
     * inclusive BETWEEN bounds on ACTION_DATE.
     */
    private final static String USER_PEAKS_SQL_POSTGRESQL =
            "SELECT x.\"ACTION_DATE\",max(x.\"sum_ium_jira\") sum_ium_jira, max(x.\"sum_ium_jsm\") sum_ium_jsm,max(x.\"sum_jira\") sum_jira,\n" +
                    "\t max(x.\"sum_jsm\") sum_jsm, max(x.queue) queue, max(x.users) users\n" +
                    "\t FROM(\n" +
                    "\t SELECT \"ACTION_DATE\", \"ACTION_HOUR\" , sum(\"IUM_JIRA\") as sum_ium_jira, sum(\"IUM_JSM\")  as sum_ium_jsm, " +
                    " \n\t sum(\"JIRA\") as sum_jira, sum(\"JSM\")  as sum_jsm, " +
                    "\n\t sum(\"BANNED\") as queue , count(\"USERNAME\" ) as users\n" +
                    "\t FROM \"AO_B12B14_IUM_USER_ACTIVITY\"\n" +
                    "\t WHERE  \"ACTION_DATE\" BETWEEN ? AND ? \n" +
                    "     group by \"ACTION_DATE\", \"ACTION_HOUR\" \n" +
                    "     order by \"ACTION_DATE\", \"ACTION_HOUR\"\n" +
                    "    )x\n" +
                    "group by x.\"ACTION_DATE\"";


    /**
     * Same query with unquoted identifiers; the inner ORDER BY sorts only the derived rows and
     * does not fix the order of the grouped result.
     */
    private final static String USER_PEAKS_SQL_MYSQL =
            "SELECT x.ACTION_DATE,max(x.sum_ium_jira) sum_ium_jira, max(x.sum_ium_jsm) sum_ium_jsm,max(x.sum_jira) sum_jira, max(x.sum_jsm) sum_jsm, max(x.queue) queue, max(x.users) users \n" +
                    "  FROM( \n" +
                    " SELECT ACTION_DATE, ACTION_HOUR , sum(IUM_JIRA) as sum_ium_jira, sum(IUM_JSM)  as sum_ium_jsm," +
                    "sum(JIRA) as sum_jira, sum(JSM)  as sum_jsm, sum(BANNED) as queue , count(USERNAME ) as users \n" +
                    " FROM AO_B12B14_IUM_USER_ACTIVITY \n" +
                    " WHERE  ACTION_DATE BETWEEN ? AND ? \n" +
                    "   group by ACTION_DATE, ACTION_HOUR \n" +
                    "   order by ACTION_DATE, ACTION_HOUR \n" +
                    "   )x \n " +
                    "group by x.ACTION_DATE ";

    /**
     * Same per-day maxima, but ORDER BY sits on the outer query, since SQL Server rejects ORDER BY
     * in a derived table without TOP; of the three per-day texts only this one returns dates in
     * order.
     */
    private final static String USER_PEAKS_SQL_MSSQL =
            "SELECT x.ACTION_DATE,max(x.sum_ium_jira) sum_ium_jira, max(x.sum_ium_jsm) sum_ium_jsm,max(x.sum_jira) sum_jira, max(x.sum_jsm) sum_jsm, max(x.queue) queue, max(x.users) users \n" +
                    "  FROM( \n" +
                    " SELECT ACTION_DATE, ACTION_HOUR , sum(IUM_JIRA) as sum_ium_jira, sum(IUM_JSM)  as sum_ium_jsm," +
                    "sum(JIRA) as sum_jira, sum(JSM)  as sum_jsm, sum(BANNED) as queue , count(USERNAME ) as users \n" +
                    " FROM AO_B12B14_IUM_USER_ACTIVITY \n" +
                    " WHERE  ACTION_DATE BETWEEN ? AND ? \n" +
                    "   group by ACTION_DATE, ACTION_HOUR \n" +
                    "   )x \n " +
                    "group by x.ACTION_DATE \n" +
                    " order by x.ACTION_DATE ";

    /**
     * Keeps rows with IUM = 1, groups them per date, hour and IUM_JIRA and IUM_JSM values, then
     * ranks the hours within each date and value pair by queue descending, later hour first on
     * ties; rn1 = 1 leaves one row per pair, the hour with the largest queue. Output columns are
     * date, hour, IUM_JIRA, IUM_JSM, queue, users, rn1, rn2.
     */
    private final static String USER_PEAKS_SQL_POSTGRESQL2 =
            "WITH hourly_sales AS (\n" +
                    "    SELECT \"ACTION_DATE\", \"ACTION_HOUR\",\"IUM_JIRA\",\"IUM_JSM\",  sum(\"BANNED\") as queue , count(\"USERNAME\" ) as users \n" +
                    "    FROM public.\"AO_B12B14_IUM_USER_ACTIVITY\"\n" +
                    "    where \"IUM\" =1 and \"ACTION_DATE\"  BETWEEN ? AND ?\n" +
                    "    GROUP BY \"ACTION_DATE\", \"ACTION_HOUR\", \"IUM_JIRA\", \"IUM_JSM\" \n" +
                    "),\n" +
                    "ranked_sales AS (\n" +
                    "    SELECT\n" +
                    "        \"ACTION_DATE\", \"ACTION_HOUR\", \"IUM_JIRA\", \"IUM_JSM\" ,queue,users,\n" +
                    "        ROW_NUMBER() OVER (PARTITION BY \"ACTION_DATE\", \"IUM_JIRA\", \"IUM_JSM\"  ORDER BY queue desc, \"ACTION_HOUR\" desc) AS rn1,\n" +
                    "        ROW_NUMBER() OVER (PARTITION BY \"ACTION_DATE\", \"IUM_JIRA\", \"IUM_JSM\"  ORDER BY users desc,\"ACTION_HOUR\" desc) AS rn2\n" +
                    "    FROM hourly_sales\n" +
                    ")\n" +
                    "SELECT \"ACTION_DATE\", \"ACTION_HOUR\" , \"IUM_JIRA\", \"IUM_JSM\" , queue , users, rn1, rn2 \n" +
                    "FROM ranked_sales\n" +
                    "WHERE rn1 =1 ";




    /**
     * Quoted upper-case names, which is the form PostgreSQL needs for Active Objects tables. MySQL
     * takes them without the quotes.
     */
    private final static String TRUNCATE_TABLE_IUM_COUNTER_EVENT = "truncate table \"AO_B12B14_IUM_COUNTER_EVENT\"";
    private final static String TRUNCATE_TABLE_IUM_COUNTER_LICENSE = "truncate table \"AO_B12B14_IUM_COUNTER_LICENSE\"";
    private final static String TRUNCATE_TABLE_IUM_USER_ACTIVITY = "truncate table \"AO_B12B14_IUM_USER_ACTIVITY\"";

    @Inject
    public ChartRepository(ActiveObjects ao, DatabaseAccessor jiraDatabaseAccessor) {
        this.ao = ao;
        this.jiraDatabaseAccessor = jiraDatabaseAccessor;
    }


    /**
     * Returns one UserPeak per date in the range that has activity rows; dates without rows are
     * absent, and an empty list means either no data or a logged SQLException.
     */
    public List<UserPeak> userPeaksForInterval(Date startDate, Date endDate) {
        return jiraDatabaseAccessor.run((databaseConnection) -> {
            final Connection conn = databaseConnection.getJdbcConnection();
            final String userPeaksSQL = getUserPeaksSQL(databaseConnection);
            if (LOG.isDebugEnabled()) {
                LOG.debug("UserPeaksForInterval startDate = " + startDate);
                LOG.debug("UserPeaksForInterval endDate = " + endDate);
                LOG.debug("Execute SQL:\n {}", userPeaksSQL);
            }

            List<UserPeak> userPeaks = new ArrayList<UserPeak>();

            // Start date binds first; a null startDate or endDate throws NullPointerException from
            // toSQLDate, which the SQLException handler does not catch.
            try (PreparedStatement stmt = conn.prepareStatement(userPeaksSQL)) {
                stmt.setDate(1, toSQLDate(startDate));
                stmt.setDate(2, toSQLDate(endDate));

                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    Date rsDate = rs.getDate(1);
                    int rsJiraIUMUsers = rs.getInt(2);
                    int rsJSMIUMUsers = rs.getInt(3);
                    int rsJiraUsers = rs.getInt(4);
                    int rsJSMUsers = rs.getInt(5);
                    int rsQueue = rs.getInt(6);
                    int rsUsers = rs.getInt(7);
                    // Columns 6 and 7 hold queue and users, and the constructor receives them as
                    // users then queue.
                    userPeaks.add(new UserPeak(rsDate, rsJiraIUMUsers, rsJSMIUMUsers, rsJiraUsers, rsJSMUsers, rsUsers, rsQueue));
                }
            } catch (SQLException e) {
                // Rows added before the failure stay in the returned list.
                LOG.error("SQLException" + e.getMessage(), e);
            }

            return userPeaks;
        });
    }


    /**
     * Runs the ranking query whatever the driver, so its quoted, public-qualified PostgreSQL
     * syntax is sent to every database. Each row becomes a UserPeakEx with the date, the
     * peak-queue hour, users and queue, and 0 for two further arguments.
     */
    public List<UserPeak> userPeaksForInterval2(Date startDate, Date endDate) {
        return jiraDatabaseAccessor.run((databaseConnection) -> {
            final Connection conn = databaseConnection.getJdbcConnection();

            final String userPeaksSQL = USER_PEAKS_SQL_POSTGRESQL2;
            if (LOG.isDebugEnabled()) {
                LOG.debug("UserPeaksForInterval startDate {}", startDate);
                LOG.debug("UserPeaksForInterval endDate {}", endDate);
                LOG.debug("Execute =  {}", userPeaksSQL);
            }

            List<UserPeak> userPeaks = new ArrayList<UserPeak>();

            try (PreparedStatement stmt = conn.prepareStatement(userPeaksSQL)) {
                stmt.setDate(1, toSQLDate(startDate));
                stmt.setDate(2, toSQLDate(endDate));

                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    Date rsDate = rs.getDate(1);
                    int rsHour = rs.getInt(2);
                    // In the ranking query's select list columns 5 and 6 are queue and users;
                    // columns 3, 4, 7 and 8 are not read.
                    int rsQueue = rs.getInt(5);
                    int rsUsers = rs.getInt(6);
                    userPeaks.add(new UserPeakEx(rsDate, rsHour, 0, 0, rsUsers, rsQueue));
                }
            } catch (SQLException e) {
                LOG.error("SQLException" + e.getMessage(), e);
            }

            return userPeaks;
        });
    }


    // Empties the counter event, counter license and user activity tables
    public boolean truncateTable() {
        return jiraDatabaseAccessor.run((databaseConnection) -> {
            final Connection conn = databaseConnection.getJdbcConnection();
            // MySQL driver names give an empty quote, so replace turns truncate table
            // "AO_B12B14_IUM_COUNTER_EVENT" into truncate table AO_B12B14_IUM_COUNTER_EVENT; every
            // other driver keeps the double quotes.
            final String quote = databaseConnection.getDialectConfig().getDatabaseInfo().getDriverName().contains("MySQL") ? "" : "\"";

            // The three statements run in order on one Statement; the first SQLException skips the
            // remaining tables and yields false, so true means all three ran.
            try (Statement stmt = conn.createStatement()) {
                if (LOG.isDebugEnabled()) {
                    // The log shows the constant with its quotes, not the rewritten statement that
                    // runs on MySQL.
                    LOG.debug("Execute = " + TRUNCATE_TABLE_IUM_COUNTER_EVENT);
                }
                stmt.execute(TRUNCATE_TABLE_IUM_COUNTER_EVENT.replace("\"", quote));
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Execute = " + TRUNCATE_TABLE_IUM_COUNTER_LICENSE);
                }
                stmt.execute(TRUNCATE_TABLE_IUM_COUNTER_LICENSE.replace("\"", quote));
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Execute = " + TRUNCATE_TABLE_IUM_USER_ACTIVITY);
                }
                stmt.execute(TRUNCATE_TABLE_IUM_USER_ACTIVITY.replace("\"", quote));
                return true;
            } catch (SQLException e) {
                LOG.error("SQLException" + e.getMessage(), e);
                return false;
            }
        });
    }

    /**
     * Returns the user-peak SQL text that getUserPeaksSQL picks for the current driver, so the
     * result shows which dialect branch applies.
     */
    public String getDatabaseInfo() {
        return jiraDatabaseAccessor.run((databaseConnection) -> {
            return getUserPeaksSQL(databaseConnection);
        });
    }


    // postgresql
    // MySQL
    // Oracle
    // MSSQL
    private String getUserPeaksSQL(DatabaseConnection databaseConnection) {
        // Matching is a case-sensitive substring test on the driver name. Oracle gets the SQL
        // Server text, whose names are unquoted; any unrecognised driver gets the PostgreSQL text.
        final String driverName = databaseConnection.getDialectConfig().getDatabaseInfo().getDriverName();

        if (LOG.isDebugEnabled()) {
            LOG.debug("driverName {} ", driverName);
        }

        // Tests run in this order, so a name matching more than one branch takes the first.
        if (driverName.contains("PostgreSQL")) {
            return USER_PEAKS_SQL_POSTGRESQL;
        } else if (driverName.contains("MySQL")) {
            return USER_PEAKS_SQL_MYSQL;
        } else if (driverName.contains("Oracle")) {
            return USER_PEAKS_SQL_MSSQL;
        } else if (driverName.contains("MSSQL") || driverName.contains("SQL Server")) {
            return USER_PEAKS_SQL_MSSQL;

        }
        return USER_PEAKS_SQL_POSTGRESQL;
    }

    /**
     * Keeps the full millisecond value, time of day included, and setDate binds it as an SQL DATE;
     * a null date throws NullPointerException.
     */
    private java.sql.Date toSQLDate(Date date) {
        return new java.sql.Date(date.getTime());
    }


}
