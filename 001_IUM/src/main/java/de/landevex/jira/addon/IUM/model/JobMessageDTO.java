/*
 * Moves job messages between a ProcessResult, the JobMessage entity and callers. createJobMessage
 * builds a new message, not yet stored, from a finished step, and fromAO reads a stored one back.
 * Only the message text can be changed after creation.
 */
package de.landevex.jira.addon.IUM.model;

import de.landevex.jira.addon.IUM.job.MessageType;
import de.landevex.jira.addon.IUM.job.ProcessResult;

import java.util.Date;

/**
 * Data transfer object for {@link JobMessage}: a notification of the LicenseJob. adminRead and
 * valid start at 0, meaning unread and valid.
 */
public class JobMessageDTO {

    private Integer ID;
    private String userName;
    private int adminRead;
    private int valid;
    private String message;
    private Date creationTime;
    private MessageType messageType;
    private int adjustSeats;

    public JobMessageDTO() {
    }

    /**
     * The new message has no ID and keeps adminRead and valid at 0, that is unread and valid.
     */
    public static JobMessageDTO createJobMessage(ProcessResult processResult, MessageType messageType, String currentUser, long elapsedTime) {
        JobMessageDTO jobMessageDTO = new JobMessageDTO();
        jobMessageDTO.userName = currentUser;
        jobMessageDTO.message = processResult.getMessage();
        jobMessageDTO.adjustSeats = processResult.getAdjustSeats();
        jobMessageDTO.messageType = messageType;
        // The timestamp is taken when the DTO is built, not when the step ran or when the message
        // is saved.
        jobMessageDTO.creationTime = new Date();
        return jobMessageDTO;
    }

    public static JobMessageDTO fromAO(final JobMessage jobMessage) {
        JobMessageDTO jobMessageDTO = new JobMessageDTO();
        jobMessageDTO.ID = jobMessage.getID();
        jobMessageDTO.userName = jobMessage.getUserName();
        // Read state and validity come from the entity as stored, so they can differ from the 0
        // that a new message starts with.
        jobMessageDTO.adminRead = jobMessage.getAdminRead();
        jobMessageDTO.valid = jobMessage.getValid();
        jobMessageDTO.message = jobMessage.getMessage();
        jobMessageDTO.creationTime = jobMessage.getCreationTime();
        // A stored type string that matches no MessageType value leaves messageType null.
        jobMessageDTO.messageType = MessageType.from(jobMessage.getMessageType());
        jobMessageDTO.adjustSeats = jobMessage.getAdjustSeats();
        return jobMessageDTO;
    }

    public Integer getID() {
        return ID;
    }

    public String getUserName() {
        return userName;
    }

    public int getAdminRead() {
        return adminRead;
    }

    public int getValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public int getAdjustSeats() {
        return adjustSeats;
    }

    @Override
    public String toString() {
        // Leaves out adminRead, valid and creationTime.
        return "JobMessageDTO{ID=" + ID + ", userName=" + userName + ", messageType=" + messageType
                + ", adjustSeats=" + adjustSeats + ", message=" + message + "}";
    }
}
