package de.landevex.jira.addon.IUM.analytical;

import de.landevex.jira.addon.IUM.utils.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Key of a user's activity in the current collection window. It records the day and hour it was
 * created in; equality is by user name only.
 */
public class UserReference {

    private final String userName;
    private final Date date;
    private final int hour;

    public UserReference(String userName) {
        this.userName = userName;
        this.date = DateUtil.getDate();
        this.hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public String getUserName() {
        return userName;
    }

    public Date getDate() {
        return date;
    }

    public int getHour() {
        return hour;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(userName, ((UserReference) o).userName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userName);
    }

    @Override
    public String toString() {
        return userName;
    }
}
