/*
 * Builds an agent workload report for one Jira project. It counts unresolved assigned issues per
 * assignee through the Service Desk issue data index. It then finds active project users, plus
 * explicitly named user keys, and filters them by IUM groups read from DAO. It pages through
 * assigned unresolved issues to total them per assignee and attach a JQL query to each. Service
 * components are looked up once in the constructor. The result can be turned into JSON and back
 * with Gson, and it can be merged with a second result.
 */
package de.landevex.jira.addon.IUM.agents;

import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.type.ProjectTypeKeys;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserFilter;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.user.CheckedUser;
import com.atlassian.servicedesk.api.user.UserFactory;
import com.atlassian.servicedesk.internal.api.feature.jira.issue.ServiceDeskIssueService;
import com.atlassian.servicedesk.internal.api.search.issue.service.IssueDataService;
import com.atlassian.servicedesk.internal.api.search.user.UserSearchManager;
import com.atlassian.servicedesk.internal.api.user.permission.ServiceDeskLicenseAndPermissionService;
import com.google.gson.Gson;

import de.landevex.jira.addon.IUM.config.DAO;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentWorkloadImpl implements AgentWorkload {

    private static final Logger log = LoggerFactory.getLogger(AgentWorkloadImpl.class);

    private final ApplicationRoleManager applicationRoleManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ProjectManager projectManager;
    private final AvatarService avatarService;
    /**
     * These remain null if a lookup in the constructor throws before reaching them.
     */
    private UserManager userManager;
    private UserSearchManager userSearchManager;
    private UserFactory userFactory;
    private IssueDataService issueDataService;

    private ServiceDeskService serviceDeskService;
    private ServiceDeskIssueService serviceDeskIssueService;
    private ServiceDeskLicenseAndPermissionService serviceDeskLicenseAndPermissionService;

    /**
     * Fetched once when the class loads and shared by every instance.
     */
    private static final GroupManager groupManager = ComponentAccessor.getGroupManager();


    public AgentWorkloadImpl(
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport ProjectManager projectManager,
            @ComponentImport AvatarService avatarService, @ComponentImport ApplicationRoleManager applicationRoleManager) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.avatarService = avatarService;
        this.projectManager = projectManager;
        this.applicationRoleManager = applicationRoleManager;
        // A Throwable from any lookup is discarded and stops the remaining assignments, so the
        // fields after the failing one stay null.
        try {
            this.userManager = ComponentAccessor.getUserManager();
            this.userSearchManager = ComponentAccessor.getOSGiComponentInstanceOfType(UserSearchManager.class);
            this.userFactory = ComponentAccessor.getOSGiComponentInstanceOfType(UserFactory.class);
            this.issueDataService = ComponentAccessor.getOSGiComponentInstanceOfType(IssueDataService.class);
            this.serviceDeskService = ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskService.class);
            this.serviceDeskIssueService = ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskIssueService.class);
            this.serviceDeskLicenseAndPermissionService = ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskLicenseAndPermissionService.class);
        } catch (Throwable t) {
        }
    }

    @Override
    public AgentResultsResponse searchAgentWorkloadForProject(final String todoQuery, final Boolean searchAll, final String projectKey, final Set<String> users, final Set<String> groups) {

        // Only these two services are checked. Without them the method returns the shared EMPTY
        // result instead of searching.
        if ((userSearchManager == null) || (serviceDeskService == null)) {
            return AgentResultsResponse.EMPTY;
        }

        // The key is resolved as a current project key. An unknown key yields EMPTY.
        final Project project = this.projectManager.getProjectByCurrentKey(projectKey);
        if (project == null) {
            return AgentResultsResponse.EMPTY;
        }
        final Long projectId = project.getId();

        serviceDeskService.getServiceDeskForProject(this.jiraAuthenticationContext.getLoggedInUser(), project);

        ApplicationUser applicationUser = this.jiraAuthenticationContext.getLoggedInUser();
        CheckedUser checkedUser = this.userFactory.wrap(applicationUser);
        // The project type picks the DAO group. Service desk projects use the desk group and all
        // other types use the software group. The single name is then wrapped into the set passed
        // to the user filter.
        List <String> filterGroups=ProjectTypeKeys.SERVICE_DESK.equals(project.getProjectTypeKey()) ?
                Collections.singletonList (DAO.getIUMSDeskGroupsDisabled()) :
                Collections.singletonList (DAO.getIUMSoftGroupsDisabled());
        // only looking for active agents
        final UserSearchParams userSearchParams = new UserSearchParams.Builder(1000)
                .filterByProjectIds(Arrays.asList(projectId))
                .filter(
                    // the parked agents: members of the IUM disabled group of the project's type
                    new UserFilter(  true, null, new HashSet<>(filterGroups)))
                .allowEmptyQuery(true)
                .includeActive(true)
                .includeInactive(false)
                .ignorePermissionCheck(true)
                .maxResults(1000)
                .build();

        // Jira for JQL search
        final Query query = JqlQueryBuilder.newBuilder()
                .where().project(projectId)
                .and().unresolved()
                .and().not().assigneeIsEmpty().buildQuery();



        // step 1: count all unresolved tickets split by assignee

        IssueCountByAssigneeDataCallback issueKeyCallback = new IssueCountByAssigneeDataCallback();
        // The data service walks the unresolved, assigned issues of the project and feeds each one
        // to the callback. The resulting map is keyed by the assignee value read from the index.
        issueDataService.find (applicationUser, query, issueKeyCallback);
        Map<String, Long> mapIssueKeyCallback=issueKeyCallback.getCounts();

        // step 2: enrich with details of the agent and filter according to the searchAll and the List of IUM excluded groups
        List <ApplicationUser> agentUserList =userSearchManager.search(todoQuery, userSearchParams).collect(Collectors.toList());
        // must add users by setting explicitly
        users.stream().map(usr->userManager.getUserByKey(usr)).filter(Objects::nonNull).forEach (user->agentUserList.add(user));

        // Both branches drop members of the DAO desk "enable" group and wrap the rest as
        // CheckedUser. With searchAll false, only users whose key appears in the counted-assignee
        // map are kept. For example, a found user whose key has no counted issue is kept only when
        // searchAll is true. Explicitly listed users were added before this step, so the same
        // filters apply to them.
        List<CheckedUser> filterAgentUserList =
                searchAll?
                    agentUserList.stream()
                        .filter(aUser -> !groupManager.isUserInGroup(aUser.getName(), DAO.getIUMSDeskGroupsEnable()))
                        .map(aUser -> userFactory.wrap(aUser))
                        .collect(Collectors.toList()):
                    agentUserList.stream()
                        .filter(aUser -> mapIssueKeyCallback.containsKey(aUser.getKey()))
                        .filter(aUser -> !groupManager.isUserInGroup(aUser.getName(), DAO.getIUMSDeskGroupsEnable()))
                        .map(aUser -> userFactory.wrap(aUser))
                        .collect(Collectors.toList());

        List <Issue> currentIssueBatch;
        // Paging starts at page 0. The loop stops after the first empty page, so a project without
        // matching issues still makes one call.
        int currentPage=0;
        Map<String, AgentWorkloadDetails> resultsMap = new HashMap<>();
        do{
            // the issueService only returns issue collections and not only the assignees
            // then filter the retrieved issues for the users contained in the filter list
            currentIssueBatch=
                    serviceDeskIssueService.getPagedAssignedAndUnresolvedIssues(
                        checkedUser, project, filterAgentUserList, currentPage);
            // Each page is grouped and merged into resultsMap at once, so totals build up across
            // pages.
            Map<String, List<Issue>> currentBatchGroupedByAssignee =groupBatchByAssignee(currentIssueBatch);
            addToResultMap(resultsMap, project, filterAgentUserList, currentBatchGroupedByAssignee);
            currentPage++;

        } while (! currentIssueBatch.isEmpty());

        // One response per filtered agent, including agents with no issues when searchAll is true.
        // resultsMap holds only assignees that appeared in some page.
        final List<AgentResponse> agentResponses = filterAgentUserList.stream()
                .map(this::buildAgentResponse)
                .collect(Collectors.toList());

        // The total is the number of agent responses, the query is empty, and the four-argument
        // constructor sets all paging fields to zero.
        return new AgentResultsResponse(
                "",
                agentResponses.size(),
                agentResponses,
                resultsMap
        );
    }

    // Agent Workload handing
    // convert from and to String

    @Override
    public AgentResultsResponse fromString(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, AgentResultsResponse.class);
    }

    @Override
    public String  toString(final AgentResultsResponse agentResultsResponse) {
        Gson gson = new Gson();
        return gson.toJson(agentResultsResponse);
    }

    @Override
    public AgentResultsResponse mergeAgentResultsResponse(final AgentResultsResponse enabledAgents, final AgentResultsResponse disableAgents) {
        // Mutates and returns enabledAgents. Disabled entries whose key is already present among
        // the enabled results are skipped. Example: the enabled result has a total of 3 and 3
        // results, and the disabled result has 4 results, one of which shares a key. Three entries
        // are appended, the list grows to 6, and the count becomes 6 − 3 = 3. The total therefore
        // goes from 3 to 6.
        int count=enabledAgents.getTotal();
        // this will cover the problem how to ensure to overwrite the saved wrong disabled agents
        // but, if an agent added manually, will be equally saves as enabled agent
        final Set<String> keys=enabledAgents.getResults().stream().map(e->e.getKey()).collect(Collectors.toSet());

        disableAgents.getResults().stream()
                .filter(e-> ! keys.contains(e.getKey()))
                .forEach( e-> enabledAgents.getResults().add(e));
        // determine the number of added agents
        count=enabledAgents.getResults().size()-count;

        // merge the workloads
        enabledAgents.getAgentWorkloads().putAll(disableAgents.getAgentWorkloads());
        // correct the total
        enabledAgents.add2Total(count);

        return enabledAgents;
    }



    //
    //   service methods
    //


    private void addToResultMap(Map<String, AgentWorkloadDetails> resultsMap, Project project, List<CheckedUser> filterAgentUserList, Map<String, List<Issue>> currentBatchGroupedByAssignee) {
        // A details entry is created on the first sight of an assignee key, with a zero start and
        // a ready JQL string. Every page's issue count for that key is then passed to add2Totals.
        // For example, 3 issues on page 0 and 2 on page 1 give two calls, with 3 and 2.
        currentBatchGroupedByAssignee
                .forEach((key, value) -> {
                    if (!resultsMap.containsKey(key)) {
                        // The name is looked up among the filtered agents. A key with no matching
                        // agent gets an empty name.
                        String username = filterAgentUserList.stream()
                                .filter(aUser -> key.equals(aUser.getKey()))
                                .findFirst()
                                .map(aUser -> aUser.getName())
                                .orElse("");
                        // quote the username so it cannot change the JQL
                        String quotedUsername = "\"" + username.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                        // The project key is inserted without quotes.
                        final String jql = String.format("assignee=%s AND resolution=Unresolved AND project=%s", quotedUsername, project.getKey());
                        resultsMap.put(key, new AgentWorkloadDetails(0L, jql));
                    }
                    resultsMap.get(key).add2Totals(value.size());
                });
    }

    /**
     * Takes in a list of issues and groups them by assignee
     *
     * @param issueList The list of issues to group by assignee
     */
    private Map<String, List<Issue>> groupBatchByAssignee(List<Issue> issueList) {
        // Collectors.groupingBy rejects a null key, so every issue in the batch must have an
        // assignee id. The group lists keep the batch order.
        return issueList.stream().collect(Collectors.groupingBy(Issue::getAssigneeId));
    }


    private AgentResponse buildAgentResponse(CheckedUser checkedUser) {
        // The admin flag comes from canAdministerJIRA for the same checked user.
        return AgentResponse.build(
                checkedUser,
                serviceDeskLicenseAndPermissionService.canAdministerJIRA(checkedUser),
                getAvatarUrls(checkedUser.forJIRA())
        );
    }


    private AgentResponse.AvatarUrls getAvatarUrls(ApplicationUser applicationUser) {
        // Each URL is requested with the user as both the viewer and the avatar owner, in the
        // three sizes small, medium and large.
        return new AgentResponse.AvatarUrls(
                avatarService.getAvatarURL(applicationUser, applicationUser, Avatar.Size.SMALL).toString(),
                avatarService.getAvatarURL(applicationUser, applicationUser, Avatar.Size.MEDIUM).toString(),
                avatarService.getAvatarURL(applicationUser, applicationUser, Avatar.Size.LARGE).toString()
        );
    }

}
