/*
 * Intercepts Jira REST user-search requests for assignable users, assignees, general user search
 * and the watcher picker, and answers them itself instead of passing them down the filter chain;
 * any other path passes through untouched. Each handler runs a UserSearchService query capped at
 * 100 results, then keeps the users who hold a project permission. In the assignable, assignee and
 * watcher searches, users without that permission go to a rest list. They are moved back when a
 * project role names them directly, or when they sit in a configured disabled group whose mapped
 * enabled group, or one of their other groups, holds the permission. Results are serialised with
 * one shared ObjectMapper, and a failure inside a handler becomes a 500 plain-text reply.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnlicensedSiteAccess;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.AvatarUrls;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.bc.user.search.UserSearchUtilities;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.PermissionSchemeEntry;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rest.v2.issue.UserBean;
import com.atlassian.jira.rest.v2.issue.UserResource;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.DelimeterInserter;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opensymphony.util.TextUtils;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.search.UserResults;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and allowed on unlicensed sites. All instance fields are final
 * services set in the constructor, and each handler builds its own lists, so no request state is
 * kept between calls.
 */
@Component
@UnlicensedSiteAccess
public class IUMRestFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(IUMRestFilter.class);

    /**
     * Path templates are matched with matches(), so a template must cover the whole path after the
     * context path. A trailing slash or an extra segment falls through to the chain. [\d\w]+
     * accepts a version segment such as 2 or latest, and WATCHERS also accepts dots, as in 1.0.
     * getRequestURI carries no query string, so request parameters never affect the match.
     */
    public final static String ASSIGNABLE = "/rest/api/[\\d\\w]+/user/assignable/search";
    public final static String ASSIGNEE = "/rest/internal/[\\d\\w]+/users/assignee";
    public final static String MULTI_ASSIGNABLE = "/rest/api/[\\d\\w]+/user/assignable/multiProjectSearch";
    public final static String USER = "/rest/api/[\\d\\w]+/search/user";
    public final static String AGENTS = "/rest/servicedesk/([\\d\\w]+)/pages/people/agents/([\\d\\w]+)/search";
    public final static String AUTOMATION = "/rest/servicedesk/automation/[\\d\\w]+/components/then/([\\d\\w]+)/validate";
    public final static String AUTOMATION_VALIDATE = "/rest/servicedesk/automation/[\\d\\w]+/ruleset/[\\d\\w]+/expectedRevisionId/([\\d\\w]+(/validate)?)";
    public final static String WATCHERS = "/rest/api/[\\d\\.\\w]+/users/picker/filter";

    /**
     * Matches an assignee pair whose quotes are backslash-escaped, as in {\"assignee\":\"abc\"}
     * embedded inside another JSON string. Group 1 takes the name, which may only hold word
     * characters, so a name with a dot or hyphen does not match.
     */
    public final static String FIELDVALUE_ASSIGNABLE = "\\{\\\\\"assignee\\\\\":\\\\\"([\\w\\d]+)\\\\\"\\}";

    /**
     * Compiled once at class load. Pattern is immutable and each call creates its own Matcher, so
     * concurrent requests can share these.
     */
    public final static Pattern PATTERN_ASSIGNABLE = Pattern.compile(ASSIGNABLE);
    public final static Pattern PATTERN_ASSIGNEE = Pattern.compile(ASSIGNEE);
    public final static Pattern PATTERN_MULTI_ASSIGNABLE = Pattern.compile(MULTI_ASSIGNABLE);
    public final static Pattern PATTERN_USER = Pattern.compile(USER);
    public final static Pattern PATTERN_WATCHERS = Pattern.compile(WATCHERS);
    public final static Pattern PATTERN_AGENTS = Pattern.compile(AGENTS);
    public final static Pattern PATTERN_AUTOMATION = Pattern.compile(AUTOMATION);
    public final static Pattern PATTERN_AUTOMATION_VALIDATE = Pattern.compile(AUTOMATION_VALIDATE);
    public final static Pattern PATTERN_FIELDVALUE_ASSIGNABLE = Pattern.compile(FIELDVALUE_ASSIGNABLE);

    /**
     * Looked up through ComponentAccessor in the constructor rather than injected; it is read only
     * to resolve a name to a user when extracting an assignee from a request body.
     */
    private final UserManager userManager;

    /**
     * Fetched from the SAL ComponentLocator in the constructor; every search handler calls
     * findUsers on it.
     */
    private final UserSearchService userSearchService;

    @ComponentImport
    private final ApplicationProperties applicationProperties;

    @ComponentImport
    private final ProjectManager projectManager;

    @ComponentImport
    private final PermissionManager permissionManager;

    @ComponentImport
    private final IssueManager issueManager;

    @ComponentImport
    private final AvatarService avatarService;

    @ComponentImport
    private final I18nHelper i18n;

    /**
     * Resolved through ComponentAccessor when the class is loaded and shared by all instances, so
     * Jira's component container has to be available before this class is initialised.
     */
    private static final PermissionSchemeManager permissionSchemeManager = ComponentAccessor.getPermissionSchemeManager();

    private static final ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);

    private static final GroupManager groupManager = ComponentAccessor.getGroupManager();

    /**
     * One mapper serves all responses; an ObjectMapper can be shared across threads once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Six services arrive by injection, while the user manager and the user search service are
     * fetched statically here, so both are bound when the filter is created.
     */
    @Inject
    public IUMRestFilter(final ApplicationProperties applicationProperties,
                         final ProjectManager projectManager,
                         final PermissionManager permissionManager,
                         final IssueManager issueManager,
                         final AvatarService avatarService,
                         final I18nHelper i18n) {
        this.permissionManager = permissionManager;
        this.issueManager = issueManager;
        this.avatarService = avatarService;
        this.i18n = i18n;
        userManager = ComponentAccessor.getUserManager();
        userSearchService = ComponentLocator.getComponent(UserSearchService.class);
        this.applicationProperties = applicationProperties;
        this.projectManager = projectManager;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOG.info("IUMRestFilter initialized.");
    }

    /**
     * Routes by path. A matched path is answered directly and the chain is not continued, so the
     * Jira resource behind that URL does not run. A request with an empty URI passes straight
     * through. Exceptions are logged and rethrown to the container. The handlers catch their own
     * exceptions, so this catch mostly sees failures raised further down the chain.
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        final HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

        try {
            if (StringUtils.isEmpty(httpServletRequest.getRequestURI())) {
                filterChain.doFilter(httpServletRequest, httpServletResponse);
                return;
            }

            // the patterns start at /rest: the path without the context path (e.g. /jira)
            final String uri = httpServletRequest.getRequestURI().substring(httpServletRequest.getContextPath().length());
            // ASSIGNABLE and MULTI_ASSIGNABLE share one handler, which reads both the project and
            // the projectKeys parameters.
            if (PATTERN_ASSIGNABLE.matcher(uri).matches()) {
                doSearchAssignable(httpServletRequest, httpServletResponse);
                return;
            } else if (PATTERN_MULTI_ASSIGNABLE.matcher(uri).matches()) {
                doSearchAssignable(httpServletRequest, httpServletResponse);
                return;
            } else if (PATTERN_ASSIGNEE.matcher(uri).matches()) {
                doSearchAssignee(httpServletRequest, httpServletResponse);
                return;
            } else if (PATTERN_USER.matcher(uri).matches()) {
                doSearchUser(httpServletRequest, httpServletResponse);
                return;
            } else if (PATTERN_WATCHERS.matcher(uri).matches()) {
                doSearchWatchers(httpServletRequest, httpServletResponse);
                return;
            }

            filterChain.doFilter(httpServletRequest, httpServletResponse);
        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Reads the first escaped assignee pair from a request body and looks that user up by name. A
     * body without the pair yields null. So does a null body, whose NullPointerException from
     * matcher is caught, and so does any other exception, which is logged without its stack trace.
     * This pattern has exactly one group, so the groupCount guard passes whenever find succeeds.
     */
    private ApplicationUser extractAssigneeFromValidateContentBody(String contentBody) {
        ApplicationUser assignee = null;
        try {
            Matcher fieldValueAssignable = PATTERN_FIELDVALUE_ASSIGNABLE.matcher(contentBody);

            if (fieldValueAssignable.find()) {
                String user = "";
                if (fieldValueAssignable.groupCount() >= 1) {
                    user = fieldValueAssignable.group(1);
                }
                assignee = userManager.getUserByName(user);
            }
        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage());
        }
        return assignee;
    }

    /**
     * Serves the single-project and multi-project assignable searches. Projects come from project,
     * else projectKeys, else the prefix of issueKey. Only the first project narrows the search,
     * but a user is kept directly only when they hold the assignable-user permission in every
     * listed project. The role users and groups for the fallback are intersected across all
     * projects, so a group counts only if it grants the permission everywhere. The reply is a bare
     * JSON array of UserBean.
     */
    private void doSearchAssignable(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
        try {
            final String uname = httpServletRequest.getParameter("username");
            final String projectParam = httpServletRequest.getParameter("project");
            final String projectKeysParam = httpServletRequest.getParameter("projectKeys");
            String projectKeys = projectParam != null ? projectParam : projectKeysParam;
            // A missing username becomes an empty query, which allowEmptyQuery below lets through.
            final String username = uname != null ? uname : "";
            String issueKey = httpServletRequest.getParameter("issueKey");
            httpServletRequest.getParameter("maxResults");

            // fall back to the project key part of the issue key
            if (null == projectKeys && null != issueKey) {
                // ABC-123 yields ABC. A key with no hyphen leaves projectKeys null. A key such as
                // -123 yields an empty string, which splits into no keys, so no project applies.
                String[] issueParts = issueKey.split("-");
                if (null != issueParts && issueParts.length > 1) {
                    projectKeys = issueParts[0];
                }
            }

            // multiProjectSearch: comma separated keys; a user must be assignable in each project
            final List<Project> projects = Arrays.stream(StringUtils.split(StringUtils.defaultString(projectKeys), ','))
                    .map(projectManager::getProjectByCurrentKey).collect(Collectors.toList());
            // An unknown key becomes a null entry in the list. When the list is empty or its first
            // entry is null, the search runs without a project filter. With no keys at all,
            // allMatch over the empty stream is true, so every found user is kept.
            final Project project = projects.isEmpty() ? null : projects.get(0);

            final UserSearchParams.Builder builder = new UserSearchParams.Builder(100).allowEmptyQuery(true);

            if (project != null) {
                builder.filterByProjectIds(Arrays.asList(project.getId()));
            }

            // Only active users are searched here; the user and watcher searches also include
            // inactive ones.
            final UserSearchParams userSearchParams = builder.includeActive(true).includeInactive(false).maxResults(100).build();

            final Collection<ApplicationUser> users = userSearchService.findUsers(username, userSearchParams);

            List<ApplicationUser> filterUsers = new ArrayList<>();
            List<ApplicationUser> restUsers = new ArrayList<>();

            users.stream().forEach(applicationUser -> {
                // A null project in the list fails this check for every user, so one unknown key
                // sends every found user to the rest list.
                if (projects.stream().allMatch(p -> p != null && permissionManager.hasPermission(ProjectPermissions.ASSIGNABLE_USER, p, applicationUser))) {
                    filterUsers.add(applicationUser);
                } else {
                    restUsers.add(applicationUser);
                }
            });

            // Starts from the first project's role users and groups and intersects them with each
            // project's, including the first again, which changes nothing. For example, groups
            // {g1,g2} in project A and {g2} in project B leave {g2}. Without a first project both
            // sides are immutable empty sets, and retainAll on an empty set changes nothing.
            Pair<Set<String>, Set<String>> allowGroups4ProjectPermissionKey = getGroups4ProjectPermissionKey(project, ProjectPermissions.ASSIGNABLE_USER);
            for (Project other : projects) {
                Pair<Set<String>, Set<String>> otherGroups = getGroups4ProjectPermissionKey(other, ProjectPermissions.ASSIGNABLE_USER);
                allowGroups4ProjectPermissionKey.getLeft().retainAll(otherGroups.getLeft());
                allowGroups4ProjectPermissionKey.getRight().retainAll(otherGroups.getRight());
            }

            // Order matters: the user step removes the users it accepts from restUsers, so the
            // group step does not add them a second time.
            applyFilteringByUserToFilterUsers(restUsers, filterUsers, allowGroups4ProjectPermissionKey.getLeft(), project);
            applyFilteringByGroupToFilterUsers(restUsers, filterUsers, allowGroups4ProjectPermissionKey.getRight(), project);

            final List<UserBean> userBeanList = convertUsersToUserBeans(Locale.getDefault(), filterUsers);

            String jsonString = OBJECT_MAPPER.writeValueAsString(userBeanList);
            httpServletResponse.setContentType("application/json");
            httpServletResponse.getWriter().write(jsonString);
        } catch (Exception e) {
            LOG.error("Exception:" + e.getMessage(), e);
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            httpServletResponse.setContentType("text/plain");
            httpServletResponse.getWriter().write("An error occurred: " + e.getMessage());
        }
    }

    /**
     * Serves the internal assignee picker. The project is taken from the issue named by issueKey,
     * and an unknown or missing issue leaves no project. In that case every found user is kept and
     * the fallback sets are empty. Unlike the assignable search, it reads query rather than
     * username and wraps the list in UserResults.
     */
    private void doSearchAssignee(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
        try {
            final String issueKey = httpServletRequest.getParameter("issueKey");
            final String query = httpServletRequest.getParameter("query");
            httpServletRequest.getParameter("maxResults");

            Issue issue = issueManager.getIssueObject(issueKey);
            Project project = issue != null ? issue.getProjectObject() : null;

            final UserSearchParams.Builder builder = new UserSearchParams.Builder(100)
                    .ignorePermissionCheck(false)
                    .allowEmptyQuery(true);

            if (project != null) {
                builder.filterByProjectIds(Arrays.asList(project.getId()));
            }

            final UserSearchParams userSearchParams = builder.includeActive(true)
                    .includeInactive(false)
                    .maxResults(100)
                    .build();

            final Collection<ApplicationUser> users = userSearchService.findUsers(query, userSearchParams);

            List<ApplicationUser> filterUsers = new ArrayList<>();
            List<ApplicationUser> restUsers = new ArrayList<>();

            users.stream().forEach(applicationUser -> {
                // Without a project, every found user counts as permitted.
                if (project == null || permissionManager.hasPermission(ProjectPermissions.ASSIGNABLE_USER, project, applicationUser)) {
                    filterUsers.add(applicationUser);
                } else {
                    restUsers.add(applicationUser);
                }
            });

            Pair<Set<String>, Set<String>> allowGroups4ProjectPermissionKey = getGroups4ProjectPermissionKey(project, ProjectPermissions.ASSIGNABLE_USER);

            applyFilteringByUserToFilterUsers(restUsers, filterUsers, allowGroups4ProjectPermissionKey.getLeft(), project);
            applyFilteringByGroupToFilterUsers(restUsers, filterUsers, allowGroups4ProjectPermissionKey.getRight(), project);

            final List<UserBean> userBeanList = convertUsersToUserBeans(Locale.getDefault(), filterUsers);

            String jsonString = OBJECT_MAPPER.writeValueAsString(new UserResults(userBeanList));
            httpServletResponse.setContentType("application/json");
            httpServletResponse.getWriter().write(jsonString);
        } catch (Exception e) {
            LOG.error("Exception:" + e.getMessage(), e);
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            httpServletResponse.setContentType("text/plain");
            httpServletResponse.getWriter().write("An error occurred: " + e.getMessage());
        }
    }

    /**
     * Moves each rest user whose user key is among the role user actors into filterUsers. Removal
     * goes through the iterator because removing from the list inside a for-each would throw
     * ConcurrentModificationException. This step has no size cap, unlike the group step that
     * follows.
     */
    private void applyFilteringByUserToFilterUsers(List<ApplicationUser> restUsers, List<ApplicationUser> filterUsers, Set<String> allowUsers4ProjectPermissionKey, Project project) {
        Iterator<ApplicationUser> iterator = restUsers.iterator();
        while (iterator.hasNext()) {
            ApplicationUser applicationUser = iterator.next();
            if (allowUsers4ProjectPermissionKey.contains(applicationUser.getKey())) {
                filterUsers.add(applicationUser);
                iterator.remove();
            }
        }
    }

    /**
     * Adds a rest user who belongs to at least one configured disabled group and who also has some
     * group that grants the permission, either that group itself or the enabled group mapped to
     * it. New users are considered only while filterUsers has fewer than 20 entries, so when the
     * earlier steps already produced 20 or more users, nothing is added. Users stay in restUsers
     * here.
     */
    private void applyFilteringByGroupToFilterUsers(List<ApplicationUser> restUsers, List<ApplicationUser> filterUsers, Set<String> allowGroups4ProjectPermissionKey, Project project) {
        // Both settings are comma lists read on every call, and split does not trim, so a space
        // after a comma becomes part of the name. Entry i of one list pairs with entry i of the
        // other. The enabled list needs at least as many entries as the disabled list, otherwise
        // the loop below throws ArrayIndexOutOfBoundsException, which the calling handler turns
        // into a 500.
        String[] enableGroupNames = DAO.getIUMGroups().split(",");
        String[] disableGroupNames = DAO.getIUMGroupsDisabled().split(",");

        // maps each disabled group to its enabled counterpart
        Map<String, String> iumGroups = new HashMap<>();
        // With disabled groups x-off,y-off and enabled groups x,y, the map holds x-off to x and
        // y-off to y.
        for (int i = 0; i < disableGroupNames.length; i++) {
            iumGroups.put(disableGroupNames[i], enableGroupNames[i]);
        }

        restUsers.stream().forEach(applicationUser -> {
            if (filterUsers.size() < 20) {
                Collection<String> groupsForUser = groupManager.getGroupNamesForUser(applicationUser);
                long dGroupCount = Arrays.stream(disableGroupNames).filter(dGroup -> groupsForUser.contains(dGroup)).count();

                if (dGroupCount > 0) {
                    long count = groupsForUser.stream().filter(group -> {
                        // A group with no mapping makes get return null, which the permission sets
                        // built here do not contain, so the direct check below decides for that
                        // group.
                        if (allowGroups4ProjectPermissionKey.contains(iumGroups.get(group))) {
                            return true;
                        }

                        if (allowGroups4ProjectPermissionKey.contains(group)) {
                            return true;
                        }

                        return false;
                    }).count();

                    if (count > 0) {
                        filterUsers.add(applicationUser);
                    }
                }
            }
        });
    }

    /**
     * Collects who holds the given permission in the project's permission scheme. The left set
     * gets the user actors of roles named by projectrole entries. The right set gets the names
     * from group entries plus the group actors of those roles. Entries of any other type are
     * skipped. A null project or a missing scheme returns a pair of immutable empty sets.
     */
    private Pair<Set<String>, Set<String>> getGroups4ProjectPermissionKey(Project project, ProjectPermissionKey projectPermissionKey) {
        if (project == null) {
            return Pair.of(Collections.EMPTY_SET, Collections.EMPTY_SET);
        }
        Scheme permissionScheme = permissionSchemeManager.getSchemeFor(project);

        if (permissionScheme != null) {
            Collection<PermissionSchemeEntry> permissionEntities = permissionSchemeManager.getPermissionSchemeEntries(permissionScheme,
                    projectPermissionKey);

            Set<String> setGroups = new HashSet<>();
            Set<String> setUsers = new HashSet<>();

            for (PermissionSchemeEntry entity : permissionEntities) {
                LOG.debug("entity.getType(): " + entity.getType());
                if (entity.getType().equals("group")) {
                    setGroups.add(entity.getParameter());
                    LOG.info("Group " + entity.getParameter() + " has Assign Issues permission on project " + project.getKey());
                }
                if (entity.getType().equals("projectrole")) {
                    // A projectrole parameter holds the numeric role id; a non-numeric value
                    // throws NumberFormatException up to the handler, which answers 500.
                    Long roleId = Long.parseLong(entity.getParameter());
                    ProjectRole projectRole = projectRoleManager.getProjectRole(roleId);
                    if (projectRole != null) {
                        // Role actors are read for this project, so the same role can contribute
                        // different groups and users per project.
                        Set<RoleActor> roleActors = projectRoleManager.getProjectRoleActors(projectRole, project).getRoleActors();
                        for (final RoleActor roleActor : roleActors) {
                            if (roleActor.getType().equals("atlassian-group-role-actor")) {
                                setGroups.add(roleActor.getParameter());
                            }

                            if (roleActor.getType().equals("atlassian-user-role-actor")) {
                                setUsers.add(roleActor.getParameter());
                            }
                        }
                    }
                }
            }

            return Pair.of(setUsers, setGroups);
        } else {
            LOG.info("No permission scheme found for project: " + project.getKey());
        }

        return Pair.of(Collections.EMPTY_SET, Collections.EMPTY_SET);
    }

    /*
     * Collects the disabled IUM groups whose enabled counterpart has the Assign Issues permission,
     * either directly as a group or through a project role that contains the group.
     */
    @Deprecated
    private List<String> groups4AssignIssuesPermission2(String enableGroups, String disableGroups, Project project) {
        // Results follow the order of the enabled list. Each enabled group adds its disabled
        // partner at most once, because a match breaks out of the entry loop.
        List<String> retVal = new ArrayList<>();

        Scheme permissionScheme = permissionSchemeManager.getSchemeFor(project);

        if (permissionScheme != null) {
            Collection<PermissionSchemeEntry> permissionEntities = permissionSchemeManager.getPermissionSchemeEntries(permissionScheme,
                    ProjectPermissions.ASSIGNABLE_USER);

            // Paired by index as in applyFilteringByGroupToFilterUsers. If the enabled list is
            // longer than the disabled list, a match on one of its later entries throws
            // ArrayIndexOutOfBoundsException.
            String[] enableGroupNames = enableGroups.split(",");
            String[] disableGroupNames = disableGroups.split(",");

            for (int i = 0; i < enableGroupNames.length; i++) {
                String groupName = enableGroupNames[i];
                // Enabled names for which the group manager finds no group are skipped.
                Group group = groupManager.getGroup(groupName);
                if (group != null) {
                    for (PermissionSchemeEntry entity : permissionEntities) {
                        LOG.debug("entity.getType(): " + entity.getType());
                        if (entity.getType().equals("group") && groupName.equals(entity.getParameter())) {
                            retVal.add(disableGroupNames[i]);
                            LOG.info("Group " + groupName + " has Assign Issues permission on project " + project.getKey());
                            break;
                        }
                        if (entity.getType().equals("projectrole")) {
                            Long roleId = Long.parseLong(entity.getParameter());
                            ProjectRole projectRole = projectRoleManager.getProjectRole(roleId);
                            if (projectRole != null) {
                                Set<RoleActor> roleActors = projectRoleManager.getProjectRoleActors(projectRole, project).getRoleActors();
                                boolean found = false;
                                for (final RoleActor roleActor : roleActors) {
                                    if (roleActor.getType().equals("atlassian-group-role-actor")) {
                                        if (roleActor.getParameter().equals(groupName)) {
                                            retVal.add(disableGroupNames[i]);
                                            LOG.info("Group " + groupName + " is part of project role " + projectRole.getName() + " which has Assign Issues permission in project " + project.getKey());
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                // found carries the inner break out to the entry loop, ending the
                                // search for this enabled group.
                                if (found) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            LOG.info("No permission scheme found for project: " + project.getKey());
        }

        return retVal;
    }

    /**
     * General user search that includes inactive users. It keeps only the users with the
     * assignable-user permission in the project, with no role or group fallback. The project
     * parameter is looked up as one key, so a comma list is not split. Without a resolvable
     * project, every found user is returned. The reply is a bare JSON array of UserBean.
     */
    private void doSearchUser(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {

        try {
            final String username = httpServletRequest.getParameter("username");
            final String projectParam = httpServletRequest.getParameter("project");
            final String projectKeysParam = httpServletRequest.getParameter("projectKeys");
            final String projectKeys = projectParam != null ? projectParam : projectKeysParam;
            httpServletRequest.getParameter("maxResults");

            final Project project = projectManager.getProjectByCurrentKey(projectKeys);

            final UserSearchParams.Builder builder = new UserSearchParams.Builder(100).allowEmptyQuery(true);

            if (project != null) {
                builder.filterByProjectIds(Arrays.asList(project.getId()));
            }

            final UserSearchParams userSearchParams = builder.includeActive(true).includeInactive(true).maxResults(100).build();

            Collection<ApplicationUser> users = userSearchService.findUsers(username, userSearchParams);

            users = filterToProject(users, project, ProjectPermissions.ASSIGNABLE_USER);

            final List<UserBean> userBeanList = convertUsersToUserBeans(Locale.getDefault(), users);

            String jsonString = OBJECT_MAPPER.writeValueAsString(userBeanList);
            httpServletResponse.setContentType("application/json");
            httpServletResponse.getWriter().write(jsonString);
        } catch (Exception e) {
            LOG.error("Exception:" + e.getMessage(), e);
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            httpServletResponse.setContentType("text/plain");
            httpServletResponse.getWriter().write("An error occurred: " + e.getMessage());
        }
    }

    /**
     * Serves the watcher user picker. The project comes from the issueKey prefix, the permission
     * checked is viewing voters and watchers, and inactive users are searched too. The reply is a
     * UserPickerResultsBean holding highlighted HTML and avatar URLs. An issueKey without a hyphen
     * after its first character makes getProjectkeyFromIssuekey throw, which ends in a 500.
     */
    private void doSearchWatchers(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
        try {
            final String issueKey = httpServletRequest.getParameter("issueKey");
            final String query = httpServletRequest.getParameter("query");
            httpServletRequest.getParameter("showAvatar");

            String projectKeys = issueKey != null ? getProjectkeyFromIssuekey(issueKey) : null;

            final Project project = projectManager.getProjectByCurrentKey(projectKeys);

            final UserSearchParams.Builder builder = new UserSearchParams.Builder(100).allowEmptyQuery(true);

            if (project != null) {
                builder.filterByProjectIds(Arrays.asList(project.getId()));
            }

            final UserSearchParams userSearchParams = builder.includeActive(true).includeInactive(true).maxResults(100).build();

            final Collection<ApplicationUser> users = userSearchService.findUsers(query, userSearchParams);

            List<ApplicationUser> filterUsers = new ArrayList<>();
            List<ApplicationUser> restUsers = new ArrayList<>();

            users.stream().forEach(applicationUser -> {
                if (project == null || permissionManager.hasPermission(ProjectPermissions.VIEW_VOTERS_AND_WATCHERS, project, applicationUser)) {
                    filterUsers.add(applicationUser);
                } else {
                    restUsers.add(applicationUser);
                }
            });

            Pair<Set<String>, Set<String>> allowGroups4ProjectPermissionKey = getGroups4ProjectPermissionKey(project, ProjectPermissions.VIEW_VOTERS_AND_WATCHERS);

            applyFilteringByUserToFilterUsers(restUsers, filterUsers, allowGroups4ProjectPermissionKey.getLeft(), project);
            applyFilteringByGroupToFilterUsers(restUsers, filterUsers, allowGroups4ProjectPermissionKey.getRight(), project);

            // showAvatar is passed as true here, so small avatar URLs are included for every user.
            final UserPickerResultsBean userPickerResultsBean = convertUsersToUserPickerUser(query, true, filterUsers);

            String jsonString = OBJECT_MAPPER.writeValueAsString(userPickerResultsBean);
            httpServletResponse.setContentType("application/json");
            httpServletResponse.getWriter().write(jsonString);
        } catch (Exception e) {
            LOG.error("Exception:" + e.getMessage(), e);
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            httpServletResponse.setContentType("text/plain");
            httpServletResponse.getWriter().write("An error occurred: " + e.getMessage());
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Keeps the users who hold the permission in the project and returns them as a new list; with
     * no project, the input collection itself is returned.
     */
    private Collection<ApplicationUser> filterToProject(Collection<ApplicationUser> users, Project project, ProjectPermissionKey projectPermissionKey) {
        if (project != null) {
            return users.stream().filter(applicationUser -> {
                return permissionManager.hasPermission(projectPermissionKey, project, applicationUser);
            }).collect(Collectors.toList());
        } else {
            return users;
        }
    }

    /**
     * Builds one UserBean per user, in input order, from the self link, key, name, display name
     * and avatar URLs. The e-mail address is included only when canShowEmailAddresses allows it.
     */
    private List<UserBean> convertUsersToUserBeans(Locale locale, Collection<ApplicationUser> users) {
        List<UserBean> userBeanList = new ArrayList<>();

        for (ApplicationUser user : users) {
            userBeanList.add(new UserBean(createSelfLink(user), user.getKey(), user.getName(), user.getDisplayName(), true, canShowEmailAddresses() ? user.getEmailAddress() : null, null, getAvatarURLs(user), null));
        }

        return userBeanList;
    }

    /**
     * total and showing both end up equal to the list size, so for 12 users the more-results text
     * receives 12 and 12. E-mail visibility is decided once for the whole list.
     */
    private UserPickerResultsBean convertUsersToUserPickerUser(String query, boolean showAvatar, Collection<ApplicationUser> users) {
        boolean canShowEmailAddresses = canShowEmailAddresses();
        int total = users.size();
        int showing = 0;

        List<UserPickerUser> userPickerUserList = new ArrayList<>();

        for (ApplicationUser user : users) {
            String html = formatUser(user, query, canShowEmailAddresses);

            userPickerUserList.add(new UserPickerUser(user.getName(), ApplicationUsers.getKeyFor(user),
                    user.getDisplayName(), html, showAvatar ? avatarService.getAvatarURL(user, user.getName(), Avatar.Size.SMALL) : null));
            showing++;
        }

        return new UserPickerResultsBean(userPickerUserList, i18n.getText("jira.ajax.autocomplete.user.more.results", String.valueOf(showing), String.valueOf(total)), total);
    }

    // as Jira's user picker: e-mail addresses are shown when visible to all, or to logged-in users and one is logged in
    private static boolean canShowEmailAddresses() {
        final String emailVisible = ComponentAccessor.getApplicationProperties().getString("jira.option.emailvisible");
        return "show".equals(emailVisible) || "user".equals(emailVisible) && ComponentAccessor.getJiraAuthenticationContext().isLoggedInUser();
    }

    /**
     * Returns null when the avatar service has no avatar for the user, and the UserBean then
     * carries null avatar URLs.
     */
    private static Map<String, URI> getAvatarURLs(ApplicationUser forUser) {
        Avatar avatar = ComponentAccessor.getAvatarService().getAvatar(forUser, forUser);
        return (avatar != null ? AvatarUrls.getAvatarURLs(forUser, avatar) : null);
    }

    private URI createSelfLink(final ApplicationUser forUser) {
        UriBuilder urlBuilder = UriBuilder.fromPath(applicationProperties.getBaseUrl()).path("rest").
                path(UserResource.class).queryParam("username", "{0}");

        return urlBuilder.build(forUser.getUsername());
    }

    /**
     * Renders a picker entry as the display name, then an optional " - " and e-mail address, then
     * the user name in parentheses. Each part is HTML-encoded first, and then matches of the query
     * are wrapped in strong tags. Encoding before inserting keeps the user's own text from adding
     * markup while the inserted tags stay intact.
     */
    private String formatUser(ApplicationUser user, String query, boolean canShowEmailAddresses) {
        final DelimeterInserter delimeterInserter = new DelimeterInserter("<strong>", "</strong>");

        // user picker formatting only cares about whitespace
        delimeterInserter.setConsideredWhitespace(UserSearchUtilities.SEPARATORS_STRING);

        String[] terms = new String[]{query};

        String userFullName = delimeterInserter.insert(TextUtils.htmlEncode(user.getDisplayName()), terms);
        String userName = delimeterInserter.insert(TextUtils.htmlEncode(user.getName()), terms);

        final StringBuilder sb = new StringBuilder();
        sb.append(userFullName);

        if (canShowEmailAddresses) {
            String userEmail = delimeterInserter.insert(TextUtils.htmlEncode(user.getEmailAddress()), terms);
            sb.append(" - ");
            sb.append(userEmail);
        }
        sb.append(" (");
        sb.append(userName);
        sb.append(")");

        return sb.toString();
    }

    /**
     * ABC-12 gives index 3 and returns ABC. -12 gives index 0, and a key without a hyphen gives
     * -1; both throw IllegalArgumentException.
     */
    String getProjectkeyFromIssuekey(String issuekey) {
        int index = issuekey.indexOf('-');

        if (index < 1) {
            throw new IllegalArgumentException("Somehow have an invalid issuekey: " + issuekey);
        }

        return issuekey.substring(0, index);
    }

    /**
     * Returns the users who are in any of the named groups, ordered by group list; a user in two
     * listed groups appears twice.
     */
    private Collection<ApplicationUser> filterUsersFromGroup(List<String> groups, Collection<ApplicationUser> users) {
        List<ApplicationUser> filterUsers = new ArrayList<>();

        for (String group : groups) {
            Group groupObject = groupManager.getGroup(group);
            for (ApplicationUser user : users) {
                if (groupManager.isUserInGroup(user, groupObject)) {
                    filterUsers.add(user);
                }
            }
        }

        return filterUsers;
    }

    /**
     * Reads the whole disabled-groups setting as a single group name, without splitting on commas,
     * and returns the users who belong to that group.
     */
    private List<ApplicationUser> filterUsersFromIUMDisableGroup(Collection<ApplicationUser> users) {
        List<ApplicationUser> retVal = new ArrayList<>();

        Group iumDisable = groupManager.getGroup(DAO.getIUMGroupsDisabled());
        for (ApplicationUser user : users) {
            if (groupManager.isUserInGroup(user, iumDisable)) {
                retVal.add(user);
            }
        }

        return retVal;
    }

    /**
     * Gathers the same group names as the right side of getGroups4ProjectPermissionKey, fixed to
     * the assignable-user permission and without role user actors. A project with no scheme gives
     * an empty set.
     */
    private Set<String> groups4AssignIssuesPermission(Project project) {
        Set<String> retVal = new HashSet<>();

        Scheme permissionScheme = permissionSchemeManager.getSchemeFor(project);

        if (permissionScheme != null) {
            Collection<PermissionSchemeEntry> permissionEntities = permissionSchemeManager.getPermissionSchemeEntries(permissionScheme,
                    ProjectPermissions.ASSIGNABLE_USER);

            for (PermissionSchemeEntry entity : permissionEntities) {
                LOG.debug("entity.getType(): " + entity.getType());
                if (entity.getType().equals("group")) {
                    retVal.add(entity.getParameter());
                    LOG.info("Group " + entity.getParameter() + " has Assign Issues permission on project " + project.getKey());
                }
                if (entity.getType().equals("projectrole")) {
                    Long roleId = Long.parseLong(entity.getParameter());
                    ProjectRole projectRole = projectRoleManager.getProjectRole(roleId);
                    if (projectRole != null) {
                        Set<RoleActor> roleActors = projectRoleManager.getProjectRoleActors(projectRole, project).getRoleActors();
                        for (final RoleActor roleActor : roleActors) {
                            if (roleActor.getType().equals("atlassian-group-role-actor")) {
                                retVal.add(roleActor.getParameter());
                            }
                        }
                    }
                }
            }
        } else {
            LOG.info("No permission scheme found for project: " + project.getKey());
        }

        return retVal;
    }
}
