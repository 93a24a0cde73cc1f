/*
 * Active Objects entity for the JOB_MESSAGE table, holding per-user job messages with read and
 * validity markers, a creation time, a message type string and a seat adjustment.
 * JobMessageRepository selects rows whose ADMIN_READ and VALID equal 0 and marks a row read by
 * setting ADMIN_READ to 1.
 */
package de.landevex.jira.addon.IUM.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * MAPPING TO TABLE JOB_MESSAGE
 */
@Preload
@Table("JOB_MESSAGE")
public interface JobMessage extends Entity {
    public static final String ID = "ID";
    public static final String USER_NAME = "USER_NAME";

    public static final String ADMIN_READ = "ADMIN_READ";

    public static final String VALID = "VALID";

    public static final String MESSAGE = "MESSAGE";
    public static final String CREATION_TIME = "CREATION_TIME";

    public static final String MESSAGE_TYPE = "MESSAGE_TYPE";

    public static final String ADJUST_SEATS = "ADJUST_SEATS";

    // user
    public String getUserName();

    public void setUserName(String userName);

    // ADMIN_READ 0: meaning admin did not read/view the message
    public int getAdminRead();

    public void setAdminRead(int adminRead);

    public int getValid();

    public void setValid(int valid);

    /**
     * Unlimited length, so long job messages fit in the column.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getMessage();

    public void setMessage(String message);

    public Date getCreationTime();

    public void setCreationTime(Date creationTime);

    /**
     * Filled from getValue() of the DTO's message type when JobMessageRepository saves.
     */
    public String getMessageType();

    public void setMessageType(String messageType);

    public int getAdjustSeats();

    public void setAdjustSeats(int adjustSeats);

}
