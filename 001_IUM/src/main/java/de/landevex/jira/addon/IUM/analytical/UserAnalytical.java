/*
 * Maps the Active Objects entity to its table, with one String constant per column name for use in
 * queries and value maps, and one getter and setter pair per column. Preload makes Active Objects
 * load all columns when a row is fetched, instead of one column at a time.
 */
package de.landevex.jira.addon.IUM.analytical;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * One user's permissions and seat losses in one hour of one day (table IUM_USER_ACTIVITY).
 * Permission columns hold {@link PermissionMarkerType} values.
 */
@Preload
@Table("IUM_USER_ACTIVITY")
public interface UserAnalytical extends Entity {

    /**
     * The id accessor comes from Entity; this constant only names its column for queries.
     */
    String ID = "ID";
    String USERNAME = "USERNAME";
    String IUM = "IUM";
    String IUM_JIRA = "IUM_JIRA";
    String IUM_JSM = "IUM_JSM";
    String ADMIN = "ADMIN";
    String JIRA = "JIRA";
    String JSM = "JSM";
    String BANNED = "BANNED";
    String JOB_BANNED = "JOB_BANNED";
    String ACTION_HOUR = "ACTION_HOUR";
    String ACTION_DATE = "ACTION_DATE";

    String getUsername();
    void setUsername(String username);

    int getIum();
    void setIum(int ium);

    int getIumJira();
    void setIumJira(int iumJira);

    int getIumJsm();
    void setIumJsm(int iumJsm);

    int getAdmin();
    void setAdmin(int admin);

    int getJira();
    void setJira(int jira);

    int getJsm();
    void setJsm(int jsm);

    int getBanned();
    void setBanned(int banned);

    int getJobBanned();
    void setJobBanned(int jobBanned);

    int getActionHour();
    void setActionHour(int actionHour);

    Date getActionDate();
    void setActionDate(Date actionDate);
}
