/*
 * Carries one day's licence tier snapshot between the Active Objects entity LicenseTier and
 * JAXB-marshalled payloads. fromAO copies each column of one entity into a fresh object, and
 * fromAOs does the same for an array. The getter and setter pairs give JAXB property access to ten
 * values: an ID, the day, and four licence tiers plus four user tiers, each in an IUM and a plain
 * variant for Jira and JSM.
 */
package de.landevex.jira.addon.IUM.analytical;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data transfer object for {@link LicenseTier}
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LicenseTierDTO {

    /**
     * Stays null for objects built with the public constructor; only fromAO or setID fill it, with
     * the entity's database ID.
     */
    private Integer ID;
    /**
     * Key of the snapshot: LicenseTierRepository finds and overwrites rows by this exact value, so
     * two DTOs with the same day update a single row.
     */
    private Date day;
    /**
     * Boxed Integers, so any tier can be null after the protected constructor or a setter; only
     * the public constructor starts all eight at 0.
     */
    private Integer iumJiraLicenseTier;
    private Integer iumJsmLicenseTier;
    private Integer jiraLicenseTier;
    private Integer jsmLicenseTier;
    private Integer iumJiraUserTier;
    private Integer iumJsmUserTier;
    private Integer jiraUserTier;
    private Integer jsmUserTier;

    /**
     * A record with no ID yet and every tier at zero.
     */
    public LicenseTierDTO(Date day) {
        this.day = day;
        this.iumJiraLicenseTier = 0;
        this.iumJsmLicenseTier = 0;
        this.jiraLicenseTier = 0;
        this.jsmLicenseTier = 0;
        this.iumJiraUserTier = 0;
        this.iumJsmUserTier = 0;
        this.jiraUserTier = 0;
        this.jsmUserTier = 0;
    }

    /**
     * No-argument constructor for JAXB unmarshalling and for fromAO; every field starts null here,
     * not zero.
     */
    protected LicenseTierDTO() {
    }

    /***************************************************************
     * transformer (AO to DTO)
     * **************************************************************
     */

    public static LicenseTierDTO fromAO(final LicenseTier licenseTier) {
        LicenseTierDTO licenseTierDTO = new LicenseTierDTO();
        // A null entity still yields a DTO, with all fields null, rather than null itself, so a
        // caller cannot detect a missing row by checking for null.
        if (licenseTier != null) {
            licenseTierDTO.setID(licenseTier.getID());
            licenseTierDTO.setDay(licenseTier.getDay());
            licenseTierDTO.setIumJiraLicenseTier(licenseTier.getIumJiraLicenseTier());
            licenseTierDTO.setIumJsmLicenseTier(licenseTier.getIumJsmLicenseTier());
            licenseTierDTO.setJiraLicenseTier(licenseTier.getJiraLicenseTier());
            licenseTierDTO.setJsmLicenseTier(licenseTier.getJsmLicenseTier());
            licenseTierDTO.setIumJiraUserTier(licenseTier.getIumJiraUserTier());
            licenseTierDTO.setIumJsmUserTier(licenseTier.getIumJsmUserTier());
            licenseTierDTO.setJiraUserTier(licenseTier.getJiraUserTier());
            licenseTierDTO.setJsmUserTier(licenseTier.getJsmUserTier());
        }
        return licenseTierDTO;
    }

    public static List<LicenseTierDTO> fromAOs(final LicenseTier[] licenseTiers) {
        List<LicenseTierDTO> licenseTierList = new ArrayList<>();
        // A null array gives an empty list. Null entries inside the array become all-null DTOs
        // through fromAO, so the list length always equals the array length.
        if (licenseTiers != null) {
            for (LicenseTier licenseTier : licenseTiers) {
                // Order is kept, so the ascending day order of LicenseTierRepository.getByPeriod
                // carries over into the list.
                licenseTierList.add(fromAO(licenseTier));
            }
        }
        return licenseTierList;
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

    public Integer getIumJiraLicenseTier() {
        return iumJiraLicenseTier;
    }

    public void setIumJiraLicenseTier(Integer iumJiraLicenseTier) {
        this.iumJiraLicenseTier = iumJiraLicenseTier;
    }

    public Integer getIumJsmLicenseTier() {
        return iumJsmLicenseTier;
    }

    public void setIumJsmLicenseTier(Integer iumJsmLicenseTier) {
        this.iumJsmLicenseTier = iumJsmLicenseTier;
    }

    public Integer getJiraLicenseTier() {
        return jiraLicenseTier;
    }

    public void setJiraLicenseTier(Integer jiraLicenseTier) {
        this.jiraLicenseTier = jiraLicenseTier;
    }

    public Integer getJsmLicenseTier() {
        return jsmLicenseTier;
    }

    public void setJsmLicenseTier(Integer jsmLicenseTier) {
        this.jsmLicenseTier = jsmLicenseTier;
    }

    public Integer getIumJiraUserTier() {
        return iumJiraUserTier;
    }

    public void setIumJiraUserTier(Integer iumJiraUserTier) {
        this.iumJiraUserTier = iumJiraUserTier;
    }

    public Integer getIumJsmUserTier() {
        return iumJsmUserTier;
    }

    public void setIumJsmUserTier(Integer iumJsmUserTier) {
        this.iumJsmUserTier = iumJsmUserTier;
    }

    public Integer getJiraUserTier() {
        return jiraUserTier;
    }

    public void setJiraUserTier(Integer jiraUserTier) {
        this.jiraUserTier = jiraUserTier;
    }

    public Integer getJsmUserTier() {
        return jsmUserTier;
    }

    public void setJsmUserTier(Integer jsmUserTier) {
        this.jsmUserTier = jsmUserTier;
    }

    @Override
    public String toString() {
        // For logs; day is printed through Date.toString, which uses the JVM's default time zone.
        return "LicenseTierDTO{" +
                "ID=" + ID +
                ", day=" + day +
                ", iumJiraLicenseTier=" + iumJiraLicenseTier +
                ", iumJsmLicenseTier=" + iumJsmLicenseTier +
                ", jiraLicenseTier=" + jiraLicenseTier +
                ", jsmLicenseTier=" + jsmLicenseTier +
                ", iumJiraUserTier=" + iumJiraUserTier +
                ", iumJsmUserTier=" + iumJsmUserTier +
                ", jiraUserTier=" + jiraUserTier +
                ", jsmUserTier=" + jsmUserTier +
                '}';
    }
}
