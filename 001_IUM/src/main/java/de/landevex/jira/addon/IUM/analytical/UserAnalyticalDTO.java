/*
 * Holds one user's permission levels and ban counts for a single hour of a single day, so that
 * per-hour analytics rows can move between storage and the rest of the add-on. Instances come from
 * raw constructor arguments, from a user reference plus activity, or from a stored UserAnalytical
 * row via fromAO/fromAOs. Identity in equals, hashCode and the comparator is the username, the
 * hour and only the calendar day of actionDate, so two entries with different times on the same
 * day count as the same entry. The repository depends on this identity to match incoming entries
 * against stored rows.
 */
package de.landevex.jira.addon.IUM.analytical;

import de.landevex.jira.addon.IUM.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class UserAnalyticalDTO {
    /**
     * Static and shared by every instance; getActionDateAsYYYYMMDD is its only user, and the
     * pattern yields eight digits: year, month, day.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    /**
     * Stays null when built through the UserReference constructor; only the first constructor,
     * fromAO or setID fills it.
     */
    private Integer ID;
    private String username;
    private PermissionMarkerType permJira; // Jira permission
    private PermissionMarkerType permJsm;
    private PermissionMarkerType permAdmin;
    private PermissionMarkerType permIumJira;
    private PermissionMarkerType permIumJsm;
    /**
     * banned and jobBanned are counts that the repository adds to the stored values when it merges
     * entries, rather than flags.
     */
    private int banned;
    private int jobBanned;
    private int activated;
    // historic information
    private int actionHour;
    /**
     * Equality, hashing and ordering look only at the day of this date, so its time of day never
     * separates two entries.
     */
    private Date actionDate;

    /**
     * Sets every field from the arguments except activated, which keeps its default of zero.
     */
    public UserAnalyticalDTO(Integer ID, String username, PermissionMarkerType permJira, PermissionMarkerType permJsm, PermissionMarkerType permIumJira, PermissionMarkerType permIumJsm, PermissionMarkerType permAdmin, int banned, int actionHour, Date actionDate) {
        this.ID = ID;
        this.username = username;
        this.permJira = permJira;
        this.permJsm = permJsm;
        this.permIumJira = permIumJira;
        this.permIumJsm = permIumJsm;
        this.permAdmin = permAdmin;
        this.banned = banned;
        this.jobBanned = jobBanned;
        this.actionHour = actionHour;
        this.actionDate = actionDate;
    }

    /**
     * Every permission starts at PERMISSION_NONE and ID stays null. The username, hour and date
     * come from the reference and the ban counts from the activity, so neither argument may be
     * null.
     */
    public UserAnalyticalDTO(UserReference userReference, UserActivity userActivity) {
        this.username = userReference.getUserName();
        this.permJira = PermissionMarkerType.PERMISSION_NONE;
        this.permJsm = PermissionMarkerType.PERMISSION_NONE;
        this.permIumJira = PermissionMarkerType.PERMISSION_NONE;
        this.permIumJsm = PermissionMarkerType.PERMISSION_NONE;
        this.permAdmin = PermissionMarkerType.PERMISSION_NONE;
        this.banned = userActivity.getBanned();
        this.jobBanned = userActivity.getJobBanned();
        this.actionHour = userReference.getHour();
        this.actionDate = userReference.getDate();
    }

    protected UserAnalyticalDTO() {
    }

    /**
     * A null row yields an empty entry: null username, date, ID and permissions, and zero counts.
     * Otherwise each stored int column is turned back into a marker through
     * PermissionMarkerType.from.
     */
    public static UserAnalyticalDTO fromAO(UserAnalytical userAnalytical) {
        UserAnalyticalDTO userAnalyticalDTO = new UserAnalyticalDTO();
        if (userAnalytical != null) {
            userAnalyticalDTO.setID(userAnalytical.getID());
            userAnalyticalDTO.setUsername(userAnalytical.getUsername());
            userAnalyticalDTO.setPermJira(PermissionMarkerType.from(userAnalytical.getJira()));
            userAnalyticalDTO.setPermJsm(PermissionMarkerType.from(userAnalytical.getJsm()));
            userAnalyticalDTO.setPermIumJira(PermissionMarkerType.from(userAnalytical.getIumJira()));
            userAnalyticalDTO.setPermIumJsm(PermissionMarkerType.from(userAnalytical.getIumJsm()));
            userAnalyticalDTO.setPermAdmin(PermissionMarkerType.from(userAnalytical.getAdmin()));
            userAnalyticalDTO.setBanned(userAnalytical.getBanned());
            userAnalyticalDTO.setJobBanned(userAnalytical.getJobBanned());
            userAnalyticalDTO.setActionHour(userAnalytical.getActionHour());
            userAnalyticalDTO.setActionDate(userAnalytical.getActionDate());
        }
        return userAnalyticalDTO;
    }

    /**
     * A null array gives an empty list. Each element goes through fromAO, so a null element
     * becomes an empty entry instead of being skipped.
     */
    public static List<UserAnalyticalDTO> fromAOs(UserAnalytical[] userAnalytical) {
        List<UserAnalyticalDTO> userAnalyticalList = new ArrayList<>();
        if (userAnalytical != null) {
            for (UserAnalytical ua : userAnalytical) {
                userAnalyticalList.add(fromAO(ua));
            }
        }
        return userAnalyticalList;
    }

    /**
     * Nulls sort before all non-null entries. Non-null entries must have a non-null username,
     * since it is dereferenced. Example: for the same user, hour 9 sorts before hour 14 whatever
     * their dates are.
     */
    public static Comparator<UserAnalyticalDTO> USER_ANALYTICAL_COMPARATOR = new Comparator<UserAnalyticalDTO>() {
        @Override
        public int compare(UserAnalyticalDTO e1, UserAnalyticalDTO e2) {

            if (e1 == null && e2 == null) {
                return 0;
            }
            if (e1 == null) {
                return -1;
            }
            if (e2 == null) {
                return 1;
            }

            // Orders by username, then by hour, then by day. Entries with equal username and hour
            // compare as 0 only when their dates fall on the same day; a missing date sorts first.
            int result = e1.getUsername().compareTo(e2.getUsername());
            if (result != 0) {
                return result;
            }
            result = Integer.compare(e1.getActionHour(), e2.getActionHour());
            if (result != 0) {
                return result;
            }
            // The same-day test runs before the full Date comparison, so two times on one day give
            // 0. This matches equals.
            if (DateUtil.isSameDay(e1.getActionDate(), e2.getActionDate())) {
                return 0;
            }
            return e1.getActionDate() == null ? -1 : e2.getActionDate() == null ? 1 : e1.getActionDate().compareTo(e2.getActionDate());
        }
    };


    /**
     * Ignores ID, permissions and ban counts, so a stored row and an incoming entry for the same
     * user, hour and day are equal. The exact runtime class must match, so a subclass instance is
     * never equal to this class.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        UserAnalyticalDTO that = (UserAnalyticalDTO) o;
        return Objects.equals(username, that.username) &&
                actionHour == that.actionHour &&
                DateUtil.isSameDay(actionDate, that.actionDate);
    }

    /**
     * Combines the same three parts that equals uses, taking a day value from DateUtil for the
     * date. It agrees with equals only while that value is the same for all dates on one day.
     */
    @Override
    public int hashCode() {
        int result = Objects.hashCode(username);
        result = 31 * result + actionHour;
        result = 31 * result + DateUtil.getDayFromDate(actionDate);
        return result;
    }

    public Integer getID() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public PermissionMarkerType getPermJira() {
        return permJira;
    }

    public void setPermJira(PermissionMarkerType permJira) {
        this.permJira = permJira;
    }

    public PermissionMarkerType getPermJsm() {
        return permJsm;
    }

    public void setPermJsm(PermissionMarkerType permJsm) {
        this.permJsm = permJsm;
    }

    public PermissionMarkerType getPermIumJira() {
        return permIumJira;
    }

    public void setPermIumJira(PermissionMarkerType permIumJira) {
        this.permIumJira = permIumJira;
    }

    public PermissionMarkerType getPermIumJsm() {
        return permIumJsm;
    }

    public void setPermIumJsm(PermissionMarkerType permIumJsm) {
        this.permIumJsm = permIumJsm;
    }

    public PermissionMarkerType getPermAdmin() {
        return permAdmin;
    }

    public void setPermAdmin(PermissionMarkerType permAdmin) {
        this.permAdmin = permAdmin;
    }

    public int getBanned() {
        return banned;
    }

    public void setBanned(int banned) {
        this.banned = banned;
    }

    public int getJobBanned() {
        return jobBanned;
    }

    public void setJobBanned(int jobBanned) {
        this.jobBanned = jobBanned;
    }

    public int getActivated() {
        return activated;
    }

    public void setActivated(int activated) {
        this.activated = activated;
    }

    public int getActionHour() {
        return actionHour;
    }

    public void setActionHour(int actionHour) {
        this.actionHour = actionHour;
    }

    public Date getActionDate() {
        return actionDate;
    }

    public void setActionDate(Date actionDate) {
        this.actionDate = actionDate;
    }

    /**
     * Returns an empty string for a null date, otherwise the shared formatter's eight-digit text.
     */
    public String getActionDateAsYYYYMMDD() {
        if (actionDate != null) {
            return sdf.format(actionDate);
        }
        return "";
    }

    @Override
    public String toString() {
        return "UserAnalyticalDTO{" +
                "ID=" + ID +
                ", username='" + username + '\'' +
                ", permJira=" + permJira +
                ", permJsm=" + permJsm +
                ", permIumJira=" + permIumJira +
                ", permIumJsm=" + permIumJsm +
                ", permAdmin=" + permAdmin +
                ", banned=" + banned +
                ", jobBanned=" + jobBanned +
                ", actionHour=" + actionHour +
                ", actionDate=" + actionDate +
                '}';
    }
}
