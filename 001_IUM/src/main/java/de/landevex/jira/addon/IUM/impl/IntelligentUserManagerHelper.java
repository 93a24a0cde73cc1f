package de.landevex.jira.addon.IUM.impl;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.cache.request.RequestCache;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableSet;

import de.landevex.jira.addon.IUM.analytical.CounterActionEventType;
import de.landevex.jira.addon.IUM.analytical.UserActionEventType;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.service.impl.UserManagementServiceImpl;
import de.landevex.jira.addon.IUM.servlet.filter.IntelligentUserManagerSAMLFilter;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The seat logic of IUM. Users of a disabled group (DAO.getIUMGroupsDisabled) are the pool of the
 * enabled group at the same position (DAO.getIUMGroups); the enabled group grants the application
 * license and holds at most the queue size at that position (DAO.getQueueSize, 0 = no limit). A
 * user keeps his disabled group membership while he holds a seat, so he can come back after his
 * seat was taken.
 */
public final class IntelligentUserManagerHelper {

    private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerHelper.class);

    private static final Object SEAT_LOCK = new Object();

    private IntelligentUserManagerHelper() {
    }

    private static GroupManager groupManager() {
        return ComponentAccessor.getGroupManager();
    }

    // Comma list of a setting; an empty setting gives no entry.
    private static String[] split(String value) {
        if (StringUtils.isBlank(value)) {
            return new String[0];
        }
        String[] values = value.split(",");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    private static String at(String[] values, int i) {
        return i < values.length ? values[i] : "";
    }

    /** True if the user is a member of one of the comma separated groups; false for no user or no group. */
    public static boolean isUserInGroups(ApplicationUser user, String groups) {
        if (user == null) {
            return false;
        }
        for (String group : split(groups)) {
            if (!group.isEmpty() && groupManager().isUserInGroup(user, group)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUserInGroups(String userName, String groups) {
        if (StringUtils.isEmpty(userName)) {
            return false;
        }
        for (String group : split(groups)) {
            if (!group.isEmpty() && groupManager().isUserInGroup(userName, group)) {
                return true;
            }
        }
        return false;
    }

    public static CurrentUser enableUserFromGroup(String userName, HttpServletRequest request) {
        ApplicationUser user = StringUtils.isEmpty(userName) ? null : ComponentAccessor.getUserManager().getUserByName(userName);
        return enableUserFromGroup(user, request);
    }

    /**
     * Gives the user a seat in the enabled group of each pair whose disabled group he is in: at once
     * when the enabled group has room (or no limit), else by displacing its least recently active
     * member when that one has been idle longer than DAO.getDuration() minutes (0 = any idle time).
     * The result holds the user when he has a seat in at least one pair; otherwise it holds no user
     * and, as noOfUsers, the queue size of the group he waits for.
     */
    public static CurrentUser enableUserFromGroup(ApplicationUser user, HttpServletRequest request) {
        if (user == null) {
            return new CurrentUser(null, 0);
        }
        String[] groups = split(DAO.getIUMGroups());
        String[] groupsDisabled = split(DAO.getIUMGroupsDisabled());
        String[] queueSizes = split(DAO.getQueueSize());
        GroupManager groupManager = groupManager();

        boolean hasSeat = false;
        int waitingFor = 0;
        String warningMessage = null;
        for (int i = 0; i < groups.length; i++) {
            String enabled = groups[i];
            String disabled = at(groupsDisabled, i);
            int queueSize = ParseUtil.safeParseInt(at(queueSizes, i), 0);
            if (enabled.isEmpty()) {
                continue;
            }
            boolean seat = groupManager.isUserInGroup(user, enabled);
            if (!seat && !disabled.isEmpty() && groupManager.isUserInGroup(user, disabled)) {
                seat = grantSeat(user, enabled, disabled, queueSize);
                if (!seat && waitingFor == 0) {
                    waitingFor = queueSize;
                }
            }
            if (seat) {
                hasSeat = true;
                if (warningMessage == null) {
                    warningMessage = getWarningMessage(enabled, queueSize);
                }
            }
        }
        if (!hasSeat) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("no seat for {}, queue size {}", user.getUsername(), waitingFor);
            }
            return new CurrentUser(null, waitingFor);
        }
        CurrentUser currentUser = new CurrentUser(user, 0);
        currentUser.warningMessage = warningMessage;
        return currentUser;
    }

    private static boolean grantSeat(ApplicationUser user, String enabled, String disabled, int queueSize) {
        GroupManager groupManager = groupManager();
        Group group = groupManager.getGroup(enabled);
        Group groupDisabled = groupManager.getGroup(disabled);
        if (group == null || groupDisabled == null) {
            LOG.warn("IUM group pair {} / {} not found", enabled, disabled);
            return false;
        }
        synchronized (SEAT_LOCK) {
            int members = groupManager.getUsersInGroupCount(group);
            if (queueSize > 0 && members >= queueSize && !displaceOldestUser(group, groupDisabled, user)) {
                return false;
            }
            try {
                groupManager.addUserToGroup(user, group);
            } catch (Exception e) {
                LOG.error("Exception " + e.getMessage(), e);
                return false;
            }
        }
        LOG.info("IUM seat in {} granted to {}", enabled, user.getUsername());
        IUMHelperCacheService.getInstance().removeUserFromRemovalCache(user.getUsername());
        PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_IUM, user.getUsername(), enabled);
        PublisherHelper.emitUserActionEvent(user, enabled, UserActionEventType.USER_SLOT_GRANTED);
        return true;
    }

    // Takes the seat of the least recently active member when his idle time exceeds the duration.
    private static boolean displaceOldestUser(Group group, Group groupDisabled, ApplicationUser user) {
        List<OldestUser> oldest = getOldestUser(group, user, 1);
        if (oldest.isEmpty()) {
            return false;
        }
        OldestUser oldestUser = oldest.get(0);
        long duration = ParseUtil.safeParseInt(DAO.getDuration().trim(), 0) * 60L * 1000L;
        long idle = System.currentTimeMillis() - oldestUser.getTs();
        if (oldestUser.getTs() != 0 && duration != 0 && idle <= duration) {
            return false;
        }
        UserManagementServiceImpl.disableUserFromGroup(oldestUser.getUser(), group, groupDisabled, true);
        LOG.info("IUM seat in {} taken from {} for {}", group.getName(), oldestUser.getUser().getUsername(), user.getUsername());
        PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_LICENSE_REQ, oldestUser.getUser().getUsername(), group.getName());
        PublisherHelper.emitUserActionEvent(oldestUser.getUser(), group.getName(), UserActionEventType.USER_SLOT_REVOKED);
        return true;
    }

    // When every seat of the group is taken, the user's seat can go to a waiting user once he is
    // idle for the duration. The text is sent in a cookie, so it is percent-encoded.
    private static String getWarningMessage(String enabled, int queueSize) {
        int minutes = ParseUtil.safeParseInt(DAO.getDuration().trim(), 0);
        if (queueSize <= 0 || minutes <= 0 || groupManager().getUsersInGroupCount(enabled) < queueSize) {
            return null;
        }
        String text = "All " + queueSize + " seats are in use: after " + minutes
                + " minutes without activity your seat may be given to a waiting user.";
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Makes the user a member of the enabled groups paired with his disabled groups, for the current request only. */
    public static void simulateUserToEnabledGroup(ApplicationUser user) {
        if (user == null) {
            return;
        }
        IntelligentUserManagerSAMLFilter.performAction4UserToEnabledGroup(user.getUsername(), true);
    }

    /** Makes the user a member of every enabled group, for the current request only. */
    public static void simulateUserToALLEnabledGroup(ApplicationUser user) {
        if (user == null) {
            return;
        }
        Set<String> enabledGroups = Arrays.stream(split(DAO.getIUMGroups()))
                .filter(group -> !group.isEmpty())
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
        if (enabledGroups.isEmpty()) {
            return;
        }
        GroupManager groupManager = groupManager();
        try {
            // Jira's group manager keeps the group names of each user for the request in this cache
            Field field = FieldUtils.getField(groupManager.getClass(), "usernameToGroupNamesInLowerCase", true);
            if (field == null) {
                LOG.warn("simulateUserToALLEnabledGroup: no request cache in {}", groupManager.getClass().getName());
                return;
            }
            @SuppressWarnings("unchecked")
            RequestCache<String, Set<String>> cache = (RequestCache<String, Set<String>>) field.get(groupManager);
            Set<String> current = cache.get(user.getUsername());
            Set<String> groupNames = current == null ? new HashSet<>() : new HashSet<>(current);
            groupNames.addAll(enabledGroups);
            Set<String> newGroupNames = ImmutableSet.copyOf(groupNames);
            cache.remove(user.getUsername());
            cache.get(user.getUsername(), () -> newGroupNames);
        } catch (IllegalAccessException e) {
            LOG.error("Exception " + e.getMessage(), e);
        }
    }

    /** Free seats and queue size of the first group pair in whose disabled group the user is. */
    public static Quota getQuotaForGroupOfUsername(String userName) {
        if (StringUtils.isEmpty(userName)) {
            return Quota.Empty;
        }
        String[] groups = split(DAO.getIUMGroups());
        String[] groupsDisabled = split(DAO.getIUMGroupsDisabled());
        String[] queueSizes = split(DAO.getQueueSize());
        GroupManager groupManager = groupManager();
        for (int i = 0; i < groups.length; i++) {
            String disabled = at(groupsDisabled, i);
            if (groups[i].isEmpty() || disabled.isEmpty() || !groupManager.isUserInGroup(userName, disabled)) {
                continue;
            }
            int queueSize = ParseUtil.safeParseInt(at(queueSizes, i), 0);
            int freeSlots = queueSize > 0 ? Math.max(0, queueSize - groupManager.getUsersInGroupCount(groups[i])) : 0;
            return new Quota(queueSize, freeSlots, IUMHelperCacheService.getInstance().hasUserAutomaticRemovalStatus(userName));
        }
        return Quota.Empty;
    }

    /** Takes the user out of every enabled group; he stays in (or is put into) the paired disabled group. */
    public static void moveUserToDisabled(ApplicationUser user) {
        if (user == null) {
            return;
        }
        String[] groups = split(DAO.getIUMGroups());
        String[] groupsDisabled = split(DAO.getIUMGroupsDisabled());
        GroupManager groupManager = groupManager();
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].isEmpty() || !groupManager.isUserInGroup(user, groups[i])) {
                continue;
            }
            Group group = groupManager.getGroup(groups[i]);
            Group groupDisabled = groupManager.getGroup(at(groupsDisabled, i));
            if (group != null && groupDisabled != null) {
                UserManagementServiceImpl.disableUserFromGroup(user, group, groupDisabled, true);
                PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_LOGOUT, user.getUsername(), groups[i]);
                PublisherHelper.emitUserActionEvent(user, groups[i], UserActionEventType.USER_SLOT_REVOKED);
            }
        }
    }

    public static String moveUsersInListFromGroupToGroup(String[] userNames, String fromGroup, String toGroup, boolean move) {
        return UserManagementServiceImpl.moveUsersInListFromGroupToGroup(userNames, fromGroup, toGroup, move);
    }

    /** Moves every member of the given enabled group into its paired disabled group. */
    public static String disableAllUsersFromTheEnabledGroups(String enabledGroupName) {
        return UserManagementServiceImpl.disableAllUsersFromTheEnabledGroups(enabledGroupName);
    }

    /** Up to max (all when max <= 0) active members of the group, least recently active first. */
    public static List<OldestUser> getOldestUser(Group group, ApplicationUser excludedUser, int max) {
        if (group == null) {
            return new ArrayList<>();
        }
        List<OldestUser> users = new ArrayList<>();
        for (ApplicationUser member : groupManager().getUsersInGroup(group)) {
            if (!member.isActive() || (excludedUser != null && member.getUsername().equals(excludedUser.getUsername()))) {
                continue;
            }
            users.add(new OldestUser(member, getLastViewByUser(member)));
        }
        users.sort(Comparator.comparing(OldestUser::getTs));
        if (max > 0 && users.size() > max) {
            return new ArrayList<>(users.subList(0, max));
        }
        return users;
    }

    /**
     * Members of the group (only those also in filterGroup, unless it is empty), least recently
     * active first; the page from offset with at most max entries (all when max <= 0).
     */
    public static List<OldestUser> getSortedUserListFromGroup(String group, int offset, int max, String filterGroup) {
        if (StringUtils.isEmpty(group)) {
            return new ArrayList<>();
        }
        GroupManager groupManager = groupManager();
        Collection<String> userNames = groupManager.getUserNamesInGroup(group);
        if (userNames == null) {
            return new ArrayList<>();
        }
        if (!StringUtils.isEmpty(filterGroup)) {
            userNames = groupManager.filterUsersInAllGroupsDirect(userNames, Collections.singletonList(filterGroup));
        }
        List<OldestUser> users = new ArrayList<>();
        for (String userName : userNames) {
            ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userName);
            if (user != null) {
                users.add(new OldestUser(user, getLastViewByUser(user)));
            }
        }
        users.sort(Comparator.comparing(OldestUser::getTs));
        int from = Math.min(Math.max(offset, 0), users.size());
        int to = max > 0 ? Math.min(from + max, users.size()) : users.size();
        return new ArrayList<>(users.subList(from, to));
    }

    /** The later of the user's last login and last issue view (ms), 0 when none is recorded. */
    public static long getLastViewByUser(ApplicationUser user) {
        if (user == null) {
            return 0L;
        }
        return UserManagementServiceImpl.getLastViewByUser(user);
    }

    /** One line "group:user:last activity" per member of the enabled groups. */
    public static String listUsers() {
        StringBuilder result = new StringBuilder();
        for (String group : split(DAO.getIUMGroups())) {
            if (group.isEmpty()) {
                continue;
            }
            for (ApplicationUser user : groupManager().getUsersInGroup(group)) {
                result.append(group).append(':').append(user.getUsername()).append(':')
                        .append(getLastViewByUser(user)).append('\n');
            }
        }
        return result.toString();
    }

    public static void logOutUser(ApplicationUser user, HttpServletRequest request, JiraAuthenticationContext jiraAuthContext) {
        UserManagementServiceImpl.logOutUser(user, request, jiraAuthContext);
    }
}
