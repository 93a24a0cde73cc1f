package de.landevex.jira.addon.automation.util;

import com.atlassian.jira.cache.request.RequestCache;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the users named by the rule's own components, and makes a new group membership visible at
 * once to the rest of the running rule.
 */
public class IUMHelper {

    private static final Logger LOG = LoggerFactory.getLogger(IUMHelper.class);

    /**
     * The GroupManager's per-request cache of each user's group names (lower case).
     */
    private static final String MEMBERSHIP_CACHE_FIELD = "usernameToGroupNamesInLowerCase";

    /**
     * Reads the value of an assign component: its user list, its assignee and its copy-from-issue
     * source. A part that can't be read stays null; the result is never null.
     */
    public static AssignConfig toAssignConfig(Object componentValue) {
        AssignConfig assignConfig = new AssignConfig();
        if (componentValue == null) {
            return assignConfig;
        }
        assignConfig.setUserList(read(() -> AssignConfigExtractor.getUserList(componentValue)));
        assignConfig.setAssignee(read(() -> AssignConfigExtractor.getAssignee(componentValue)));
        assignConfig.setIssueToCopy(read(() -> AssignConfigExtractor.getIssueToCopy(componentValue)));
        return assignConfig;
    }

    /**
     * Reads the assignee operations of a create, edit or transition component. Each operation value
     * is a map {type, value}: type ID gives a specific user key, SMART a smart value and COPY a copy
     * source. The result is never null.
     */
    public static AssignConfig toAssignConfigUser(Object componentValue) {
        AssignConfig assignConfig = new AssignConfig();
        if (componentValue == null) {
            return assignConfig;
        }
        List<Map<String, Object>> operations = read(() -> AssignConfigExtractor.getOperations(componentValue));
        if (operations == null) {
            return assignConfig;
        }
        for (Map<String, Object> operation : operations) {
            if (operation == null || operation.get("value") == null) {
                continue;
            }
            String value = operation.get("value").toString();
            switch (String.valueOf(operation.get("type")).toUpperCase(Locale.ROOT)) {
                case "ID":
                    assignConfig.setJiraUser(value);
                    break;
                case "SMART":
                    assignConfig.setSmartUser(value);
                    break;
                case "COPY":
                    assignConfig.setCopyUser(value);
                    break;
                default:
                    LOG.debug("Assignee operation of unknown type {} skipped", operation.get("type"));
            }
        }
        return assignConfig;
    }

    /**
     * Puts the group into the GroupManager's per-request membership cache of the user, so that later
     * components of the same rule see the membership just added. Does nothing when the cache is not
     * there; never throws.
     */
    public static void simulateUserToGroup(ApplicationUser user, String groupName) {
        try {
            GroupManager groupManager = ComponentAccessor.getGroupManager();
            Field field = FieldUtils.getField(groupManager.getClass(), MEMBERSHIP_CACHE_FIELD, true);
            if (field == null) {
                LOG.debug("No membership cache on {}, nothing to simulate", groupManager.getClass().getName());
                return;
            }
            @SuppressWarnings("unchecked")
            RequestCache<String, Set<String>> usernameToGroupNames = (RequestCache<String, Set<String>>) field.get(groupManager);

            Set<String> groupNames = new HashSet<>();
            Set<String> cached = usernameToGroupNames.get(user.getName());
            if (cached != null) {
                groupNames.addAll(cached);
            }
            groupNames.add(groupName.toLowerCase(Locale.ROOT));
            Set<String> newGroupNames = Collections.unmodifiableSet(groupNames);

            usernameToGroupNames.remove(user.getName());
            usernameToGroupNames.get(user.getName(), () -> newGroupNames);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Simulated user {} in group {}", user.getName(), groupName);
            }
        } catch (Exception e) {
            LOG.warn("Could not simulate user in group {}: {}", groupName, e.getMessage());
        }
    }

    public static void simulateUserToGroup(List<ApplicationUser> users, String groupName) {
        if (users == null) {
            return;
        }
        for (ApplicationUser user : users) {
            simulateUserToGroup(user, groupName);
        }
    }

    private static <T> T read(Supplier<T> getter) {
        try {
            return getter.get();
        } catch (RuntimeException e) {
            LOG.debug("Component value not readable: {}", e.getMessage());
            return null;
        }
    }
}
