// Stand-in for the host's static component accessor (host API).
package com.atlassian.jira.component;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.mail.MailThreadManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's components by type. The runner registers every host component before any plugin class
 * loads; each getter reads from that registry.
 */
public class ComponentAccessor {

    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private ComponentAccessor() {
    }

    /** The runner's hook: makes an instance the component of a type. */
    public static <T> void register(Class<T> type, T instance) {
        // The public accessor has no register method; the host's own container supplies its
        // components. This stub holds only what is put here, either directly or through
        // ComponentManager.
        COMPONENTS.put(type, type.cast(instance));
    }

    /** The component registered under a type, else the first registered one of that type, else null. */
    public static <T> T getComponent(Class<T> type) {
        Object component = COMPONENTS.get(type);
        if (component == null) {
            for (Object candidate : COMPONENTS.values()) {
                if (type.isInstance(candidate)) {
                    component = candidate;
                    break;
                }
            }
        }
        return type.cast(component);
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        // This stub reads the same registry as getComponent. The host's accessor instead looks
        // this type up among the components that plugins export through OSGi.
        return getComponent(type);
    }

    public static CrowdService getCrowdService() {
        return getComponent(CrowdService.class);
    }

    public static AvatarService getAvatarService() {
        return getComponent(AvatarService.class);
    }

    public static ConstantsManager getConstantsManager() {
        return getComponent(ConstantsManager.class);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static CustomFieldManager getCustomFieldManager() {
        return getComponent(CustomFieldManager.class);
    }

    public static IssueFactory getIssueFactory() {
        return getComponent(IssueFactory.class);
    }

    public static IssueManager getIssueManager() {
        return getComponent(IssueManager.class);
    }

    public static IssueSecurityLevelManager getIssueSecurityLevelManager() {
        return getComponent(IssueSecurityLevelManager.class);
    }

    public static WatcherManager getWatcherManager() {
        return getComponent(WatcherManager.class);
    }

    public static MailThreadManager getMailThreadManager() {
        return getComponent(MailThreadManager.class);
    }

    public static PermissionSchemeManager getPermissionSchemeManager() {
        return getComponent(PermissionSchemeManager.class);
    }

    public static ProjectManager getProjectManager() {
        return getComponent(ProjectManager.class);
    }

    public static GlobalPermissionManager getGlobalPermissionManager() {
        return getComponent(GlobalPermissionManager.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static PermissionManager getPermissionManager() {
        return getComponent(PermissionManager.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }

    public static UserKeyService getUserKeyService() {
        return getComponent(UserKeyService.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static UserUtil getUserUtil() {
        return getComponent(UserUtil.class);
    }

    public static I18nHelper.BeanFactory getI18nHelperFactory() {
        return getComponent(I18nHelper.BeanFactory.class);
    }
}
