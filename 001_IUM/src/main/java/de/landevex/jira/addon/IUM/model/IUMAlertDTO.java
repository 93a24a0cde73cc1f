/*
 * Carries an alert's fields from the IUMAlert entity to callers. fromAO copies all seven fields
 * once; after that, every field but ID can be changed through setters without touching the entity.
 */
package de.landevex.jira.addon.IUM.model;

/**
 * Data transfer object for {@link IUMAlert}
 */
public class IUMAlertDTO {

    /**
     * ID has no setter, so only fromAO sets it; a DTO made with the no-argument constructor keeps
     * it null.
     */
    private Integer ID;
    private String message;
    private Integer type;
    private boolean active;
    private String userName;
    private boolean admin;
    private boolean user;

    public IUMAlertDTO() {
    }

    /**
     * alert must not be null, because its getters are called at once.
     */
    public static IUMAlertDTO fromAO(final IUMAlert alert) {
        IUMAlertDTO alertDTO = new IUMAlertDTO();
        alertDTO.ID = alert.getID();
        alertDTO.message = alert.getMessage();
        alertDTO.type = alert.getType();
        alertDTO.active = alert.isActive();
        alertDTO.userName = alert.getUserName();
        alertDTO.admin = alert.isAdmin();
        alertDTO.user = alert.isUser();
        return alertDTO;
    }

    public Integer getID() {
        return ID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isUser() {
        return user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    @Override
    public String toString() {
        // Every field is printed, the message last and in full.
        return "IUMAlertDTO{ID=" + ID + ", type=" + type + ", active=" + active + ", admin=" + admin + ", user=" + user
                + ", userName=" + userName + ", message=" + message + "}";
    }
}
