/*
 * Declares the Active Objects entity for the IUM_COUNTER_EVENT table, which
 * ChartRepository.truncateTable empties as AO_B12B14_IUM_COUNTER_EVENT; Active Objects implements
 * each getter and setter pair as one column. @Preload has all columns loaded whenever rows are
 * fetched.
 */
package de.landevex.jira.addon.IUM.analytical;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("IUM_COUNTER_EVENT")
public interface CounterAction  extends Entity {
    /**
     * Column names as plain strings, each the upper snake case form of an accessor name; ID names
     * the key that Entity supplies.
     */
    String ID = "ID";
    String DAY = "DAY";
    String APP_USER_COUNT = "APP_USER_COUNT";
    String IUM_LICENSE_COUNT = "IUM_LICENSE_COUNT";
    String LOGOUT_USER_COUNT = "LOGOUT_USER_COUNT";
    String INACTIVE_USER_COUNT = "INACTIVE_USER_COUNT";
    String LICENSE_REQUEST_COUNT = "LICENSE_REQUEST_COUNT";
    String REDUCED_EXCEED_COUNT = "REDUCED_EXCEED_COUNT";
    String AUTO_REMOVAL_USER_COUNT = "AUTO_REMOVAL_USER_COUNT";
    String GROUP_REMOVAL_USER_COUNT = "GROUP_REMOVAL_USER_COUNT";
    String SERVICE_MARKER_TYPE = "SERVICE_MARKER_TYPE";

    Date getDay();
    void setDay(Date date);

    Integer getAppUserCount();
    void setAppUserCount(Integer appUserCount);

    Integer getIumLicenseCount();
    void setIumLicenseCount(Integer IumLicenseCount);


    Integer getLogoutUserCount();
    void setLogoutUserCount(Integer logoutUserCount);

    Integer getInactiveUserCount();
    void setInactiveUserCount(Integer InactiveUserCount);

    Integer getLicenseRequestCount();
    void setLicenseRequestCount(Integer LicenseRequestCount);

    Integer getReducedExceedCount();
    void setReducedExceedCount(Integer ReducedExceedCount);

    Integer getAutoRemovalUserCount();
    void setAutoRemovalUserCount(Integer autoRemovalUserCount);

    Integer getGroupRemovalUserCount();
    void setGroupRemovalUserCount(Integer GroupRemovalUserCount);
    
    /**
     * The only primitive column: unlike the Integer counts, which can read back as null, it cannot
     * hold null.
     */
    int getServiceMarkerType();
    void setServiceMarkerType(int  SERVICEMARKERTYPE);


}
