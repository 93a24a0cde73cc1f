/*
 * Active Objects entity for the IUM_ALERT table, holding an alert message, a numeric type, an
 * active flag, a user name, and admin and user flags. IUMAlertRepository queries it by the ACTIVE,
 * ADMIN and USER column constants to find and dismiss alerts.
 */
package de.landevex.jira.addon.IUM.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * MAPPING TO TABLE IUM_ALERT
 */
@Preload
@Table("IUM_ALERT")
public interface IUMAlert extends Entity {
    public static final String ID = "ID";
    public static final String MESSAGE = "MESSAGE";
    public static final String TYPE = "TYPE";
    public static final String USER_NAME = "USER_NAME";
    public static final String ACTIVE = "ACTIVE";
    public static final String ADMIN = "ADMIN";
    public static final String USER = "USER";

    /**
     * Unlimited column length, so message text is not bound by a fixed size.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getMessage();

    public void setMessage(String message);

    // others
    public Integer getType();

    public void setType(Integer type);


    public boolean isActive();

    public void setActive(boolean isActive);

    // user
    public String getUserName();

    public void setUserName(String userName);

    public boolean isAdmin();

    public void setAdmin(boolean isAdmin);

    public boolean isUser();

    public void setUser(boolean isUser);
}
