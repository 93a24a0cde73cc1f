/*
 * Carries one record of per-day usage counters with a service marker between the stored
 * CounterAction objects and XML/JSON marshalling. Instances are built in two ways. fromAO and
 * fromAOs copy every counter from a CounterAction and convert the stored marker through
 * ServiceMarkerType.from. The constructors build one directly, and the short form starts all
 * counters at zero. Marshalling reads and writes the object through its getters and setters, which
 * is why a no-argument constructor exists. Equality and hashing cover the ID, the day and the
 * eight counters, but not the marker.
 */
package de.landevex.jira.addon.IUM.analytical;

import de.landevex.jira.addon.IUM.utils.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data transfer object for {@link CounterAction}
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class CounterActionDTO {

    /**
     * Null until an ID is assigned; the day-and-marker constructor leaves it null.
     */
    private Integer ID;
    private Date day;
    private Integer appUserCount;
    private Integer iumLicenseCount;
    private Integer logoutUserCount;
    private Integer inactiveUserCount;
    private Integer licenseRequestCount;
    private Integer reducedExceedCount;
    private Integer autoRemovalUserCount;
    private Integer groupRemovalUserCount;
    /**
     * Not part of equals or hashCode; the protected constructor defaults it to
     * SERVICE_MARKER_TYPE_NONE.
     */
    private ServiceMarkerType serviceMarkerType;

    /**
     * Assigns each argument unchanged with no null or range checks, so counters may arrive null or
     * negative.
     */
    public CounterActionDTO(Integer ID, Date day, Integer appUserCount, Integer iumLicenseCount,
                            Integer logoutUserCount, Integer inactiveUserCount,
                            Integer licenseRequestCount, Integer reducedExceedCount,
                            Integer autoRemovalUserCount, Integer groupRemovalUserCount,
                            ServiceMarkerType serviceMarkerType) {
        this.ID = ID;
        this.day = day;
        this.appUserCount = appUserCount;
        this.iumLicenseCount = iumLicenseCount;
        this.logoutUserCount = logoutUserCount;
        this.licenseRequestCount = licenseRequestCount;
        this.reducedExceedCount = reducedExceedCount;
        this.inactiveUserCount = inactiveUserCount;
        this.autoRemovalUserCount = autoRemovalUserCount;
        this.groupRemovalUserCount = groupRemovalUserCount;
        this.serviceMarkerType = serviceMarkerType;
    }

    /**
     * Starts a day's record with no ID and every counter at 0, e.g. new CounterActionDTO(d, m) has
     * appUserCount 0 through groupRemovalUserCount 0, with day d and marker m.
     */
    public CounterActionDTO(Date day, ServiceMarkerType serviceMarkerType) {
        this(null, day, 0, 0, 0, 0, 0, 0, 0, 0, serviceMarkerType);
    }

    /**
     * Used by unmarshalling and by fromAO; every field except the marker stays null until a setter
     * fills it.
     */
    protected CounterActionDTO() {
        this.serviceMarkerType = ServiceMarkerType.SERVICE_MARKER_TYPE_NONE;
    }

    /***************************************************************
     * transformer (AO to DTO)
     * **************************************************************
     */

    /**
     * single element
     */
    public static CounterActionDTO fromAO(final CounterAction counterAction) {
        // Created before the null check so that a null input still returns an object, with all
        // counters null and the marker NONE, instead of null.
        CounterActionDTO counterActionDTO = new CounterActionDTO();
        if (counterAction != null) {
            counterActionDTO.setID(counterAction.getID());
            counterActionDTO.setDay(counterAction.getDay());
            counterActionDTO.setAppUserCount(counterAction.getAppUserCount());
            counterActionDTO.setIumLicenseCount(counterAction.getIumLicenseCount());
            counterActionDTO.setLogoutUserCount(counterAction.getLogoutUserCount());
            counterActionDTO.setLicenseRequestCount(counterAction.getLicenseRequestCount());
            counterActionDTO.setReducedExceedCount(counterAction.getReducedExceedCount());
            counterActionDTO.setInactiveUserCount(counterAction.getInactiveUserCount());
            counterActionDTO.setAutoRemovalUserCount(counterAction.getAutoRemovalUserCount());
            counterActionDTO.setGroupRemovalUserCount(counterAction.getGroupRemovalUserCount());
            // The marker is converted through ServiceMarkerType.from rather than copied, so the
            // DTO holds the enum form.
            counterActionDTO.setServiceMarkerType(ServiceMarkerType.from(counterAction.getServiceMarkerType()));
        }

        return counterActionDTO;
    }

    /**
     * multi element
     */
    public static List<CounterActionDTO> fromAOs(final CounterAction[] counterActions) {
        List<CounterActionDTO> counterActionList = new ArrayList<>();
        // A null array gives an empty list; a null element becomes a blank DTO through fromAO, so
        // the list keeps the array's length and order.
        if (counterActions != null) {
            Arrays.stream(counterActions).forEach(ca -> {
                counterActionList.add(CounterActionDTO.fromAO(ca));
            });
        }
        return counterActionList;
    }

    @Override
    public boolean equals(Object o) {
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // CounterActionDTO.
        if (o == null || getClass() != o.getClass()) return false;
        CounterActionDTO that = (CounterActionDTO) o;
        // Compares the ID, day and eight counters with null-tolerant Objects.equals;
        // serviceMarkerType is not compared, so two records that differ only in marker are equal.
        return Objects.equals(ID, that.ID) &&
                Objects.equals(day, that.day) &&
                Objects.equals(appUserCount, that.appUserCount) &&
                Objects.equals(iumLicenseCount, that.iumLicenseCount) &&
                Objects.equals(logoutUserCount, that.logoutUserCount) &&
                Objects.equals(inactiveUserCount, that.inactiveUserCount) &&
                Objects.equals(licenseRequestCount, that.licenseRequestCount) &&
                Objects.equals(reducedExceedCount, that.reducedExceedCount) &&
                Objects.equals(autoRemovalUserCount, that.autoRemovalUserCount) &&
                Objects.equals(groupRemovalUserCount, that.groupRemovalUserCount);
    }

    @Override
    public int hashCode() {
        // Combines the same ten fields as equals with the multiplier 31, so equal objects hash
        // alike. A null field adds 0, so a DTO whose fields are all null hashes to 0.
        int result = Objects.hashCode(ID);
        result = 31 * result + Objects.hashCode(day);
        result = 31 * result + Objects.hashCode(appUserCount);
        result = 31 * result + Objects.hashCode(iumLicenseCount);
        result = 31 * result + Objects.hashCode(logoutUserCount);
        result = 31 * result + Objects.hashCode(inactiveUserCount);
        result = 31 * result + Objects.hashCode(licenseRequestCount);
        result = 31 * result + Objects.hashCode(reducedExceedCount);
        result = 31 * result + Objects.hashCode(autoRemovalUserCount);
        result = 31 * result + Objects.hashCode(groupRemovalUserCount);
        return result;
    }
    /***************************************************************
     * getter / setter (for marshalling)
     * **************************************************************
     */

    public Integer getID() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public Integer getAppUserCount() {
        return appUserCount;
    }

    public void setAppUserCount(Integer appUserCount) {
        this.appUserCount = appUserCount;
    }

    public Integer getIumLicenseCount() {
        return iumLicenseCount;
    }

    public void setIumLicenseCount(Integer iumLicenseCount) {
        this.iumLicenseCount = iumLicenseCount;
    }

    public Integer getLogoutUserCount() {
        return logoutUserCount;
    }

    public void setLogoutUserCount(Integer logoutUserCount) {
        this.logoutUserCount = logoutUserCount;
    }

    public Integer getInactiveUserCount() {
        return inactiveUserCount;
    }

    public void setInactiveUserCount(Integer inactiveUserCount) {
        this.inactiveUserCount = inactiveUserCount;
    }

    public Integer getAutoRemovalUserCount() {
        return autoRemovalUserCount;
    }

    public void setAutoRemovalUserCount(Integer autoRemovalUserCount) {
        this.autoRemovalUserCount = autoRemovalUserCount;
    }

    public Integer getGroupRemovalUserCount() {
        return groupRemovalUserCount;
    }

    public void setGroupRemovalUserCount(Integer groupRemovalUserCount) {
        this.groupRemovalUserCount = groupRemovalUserCount;
    }

    public Integer getReducedExceedCount() {
        return reducedExceedCount;
    }

    public void setReducedExceedCount(Integer reducedExceedCount) {
        this.reducedExceedCount = reducedExceedCount;
    }

    public Integer getLicenseRequestCount() {
        return licenseRequestCount;
    }

    public void setLicenseRequestCount(Integer licenseRequestCount) {
        this.licenseRequestCount = licenseRequestCount;
    }

    public ServiceMarkerType getServiceMarkerType() {
        return serviceMarkerType;
    }

    public void setServiceMarkerType(ServiceMarkerType serviceMarkerType) {
        this.serviceMarkerType = serviceMarkerType;
    }

    /**
     * @return the day of {@link #getDay()} as integer
     */
    public int getDayAsInt() {
        // Delegates the conversion of day to DateUtil.getDayFromDate; the integer form is whatever
        // that helper produces.
        return DateUtil.getDayFromDate(day);
    }

    /**
     * @return the numeric value of the service marker type
     */
    public int getServiceAsInt() {
        // Reads the marker's numeric value, so serviceMarkerType must be set before this is
        // called.
        return serviceMarkerType.getValue();
    }

    @Override
    public String toString() {
        // Unlike equals, includes serviceMarkerType, so log output shows the marker as well.
        return "CounterActionDTO{" +
                "ID=" + ID +
                ", day=" + day +
                ", appUserCount=" + appUserCount +
                ", iumLicenseCount=" + iumLicenseCount +
                ", logoutUserCount=" + logoutUserCount +
                ", inactiveUserCount=" + inactiveUserCount +
                ", licenseRequestCount=" + licenseRequestCount +
                ", reducedExceedCount=" + reducedExceedCount +
                ", autoRemovalUserCount=" + autoRemovalUserCount +
                ", groupRemovalUserCount=" + groupRemovalUserCount +
                ", serviceMarkerType=" + serviceMarkerType +
                '}';
    }
}
