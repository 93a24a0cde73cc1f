/*
 * Servlet filter that rewrites the body of the Service Desk agent-search REST call. Matching
 * requests run downstream into a ContentCachingResponseWrapper. The project's users and groups
 * holding VIEW_VOTERS_AND_WATCHERS are then collected and passed to AgentWorkload for an extra
 * search. That result is merged into the parsed downstream result, and the merged text is written
 * to the real response. The constructor resolves the Jira managers through ComponentAccessor and
 * registers AgentWorkloadImpl when Service Desk is enabled and no AgentWorkload component exists
 * yet. All other requests pass through unchanged.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnlicensedSiteAccess;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.component.pico.ComponentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.PermissionSchemeEntry;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;

import de.landevex.jira.addon.IUM.agents.AgentResultsResponse;
import de.landevex.jira.addon.IUM.agents.AgentWorkload;
import de.landevex.jira.addon.IUM.agents.AgentWorkloadImpl;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.util.ContentCachingResponseWrapper;

@Component
@UnlicensedSiteAccess
public class IUMRestSDFilter implements Filter {
	private static final Logger LOG = LoggerFactory.getLogger(IUMRestSDFilter.class);
	/**
	 * This stays null when Service Desk is not enabled and no component is registered, or when the
	 * constructor's lookup throws.
	 */
	private AgentWorkload agentWorkload;
	@ComponentImport
	private final PluginAccessor pluginAccessor;

	/**
	 * matches() needs the whole path; the filter matches the path without the context path.
	 * Both segments accept word characters only. For
	 * /rest/servicedesk/1/pages/people/agents/ABC/search, group 2 is ABC.
	 */
	public static final String AGENTS = "/rest/servicedesk/([\\d\\w]+)/pages/people/agents/([\\d\\w]+)/search";
	/**
	 * Compiled once and shared by all requests; a Pattern can be used from many threads, as each
	 * call creates its own Matcher.
	 */
	public static final Pattern PATTERN_AGENTS = Pattern.compile(AGENTS);
	
	/**
	 * These three managers are fetched from ComponentAccessor in the constructor, not taken from
	 * its parameters.
	 */
	private PermissionSchemeManager permissionSchemeManager;
	private ProjectRoleManager projectRoleManager;
	private ProjectManager projectManager;

	@Override
	public void init(final FilterConfig filterConfig) throws ServletException {
		LOG.info("IUMRestSDFilter initialized.");
	}
	
	/**
	 * Returns true only if a plugin with that key exists and its state is ENABLED; an absent or
	 * disabled plugin gives false.
	 */
	public boolean isServiceDeskInstalled(final PluginAccessor pluginAccessor) {
	    final Plugin serviceDeskPlugin = pluginAccessor.getPlugin("com.atlassian.servicedesk");
	    return (serviceDeskPlugin != null && serviceDeskPlugin.getPluginState() == PluginState.ENABLED);        
	}
	
	@Inject
	public IUMRestSDFilter(final ApplicationProperties applicationProperties, final ProjectManager projectManager,
			final IssueManager issueManager, final PluginAccessor pluginAccessor) {
		this.pluginAccessor = pluginAccessor;
		permissionSchemeManager = ComponentAccessor.getPermissionSchemeManager();
		projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
		this.projectManager = ComponentAccessor.getProjectManager();

		try {
			// An existing registration is looked up first, so AgentWorkloadImpl is registered only
			// when Service Desk is enabled and none was found. After registering, the component is
			// read again.
			agentWorkload = ComponentLocator.getComponent(AgentWorkload.class);
			if (isServiceDeskInstalled(pluginAccessor) && null == agentWorkload) {
				ComponentManager.getInstance().registerComponent(AgentWorkload.class, AgentWorkloadImpl.class);
				agentWorkload = ComponentLocator.getComponent(AgentWorkload.class);
			}
		} catch (Throwable e) {
			LOG.error("Throwable " + e.getMessage(), e);
		}
	}
	
	@Override
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
		final HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
		final HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
		try {
			// StringUtils.isEmpty also treats a null URI as empty, so such requests pass straight
			// through.
			if (StringUtils.isEmpty(httpServletRequest.getRequestURI())) {
				filterChain.doFilter(httpServletRequest, httpServletResponse);
				return;
			}

			// The context path is cut off first. For example, with context /jira,
			// /jira/rest/servicedesk/1/pages/people/agents/ABC/search becomes a path starting at
			// /rest, which the whole-string matches() call needs.
			final Matcher matcherAgents = PATTERN_AGENTS.matcher(httpServletRequest.getRequestURI().substring(httpServletRequest.getContextPath().length()));
			if (matcherAgents.matches()) {
				// The pattern has exactly two groups, so this reads group 2, the project key
				// segment.
				final String projectKey = matcherAgents.groupCount() >= 2 ? matcherAgents.group(2) : "";
				final String query = httpServletRequest.getParameter("query");
				final String searchAll = httpServletRequest.getParameter("searchAll");
				// The wrapper buffers what downstream writes instead of sending it, so the body
				// can be rewritten below.
				final ContentCachingResponseWrapper responseWrapper = new ContentCachingResponseWrapper((HttpServletResponse) servletResponse);
				filterChain.doFilter(servletRequest, responseWrapper);
				// searchAll is parsed by ParseUtil.safeParseBoolean with FALSE as its fallback
				// argument.
				doAddAgents(projectKey, query, ParseUtil.safeParseBoolean(searchAll, Boolean.FALSE), responseWrapper, servletResponse);
			} else {
				filterChain.doFilter(httpServletRequest, httpServletResponse);
			}
		} catch (final Exception e) {
			LOG.error("Exception: " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * copyBodyToResponse is never called on the wrapper, so the buffered original body never
	 * reaches the client. Only the rewritten bytes written here are sent.
	 */
	private void doAddAgents(final String projectKey, final String query, final Boolean searchAll, final ContentCachingResponseWrapper responseWrapper, final ServletResponse servletResponse) throws IOException {
		final byte[] originalData = responseWrapper.getContentAsByteArray();
		// The response's charset, in which the downstream wrote the body, decodes here and encodes
		// the result below.
		String newData = new String(originalData, responseWrapper.getCharacterEncoding());		
		// An unknown key gives a null project, which yields two empty sets below.
		final Project project = projectManager.getProjectByCurrentKey(projectKey);
		// The left side of the pair holds user names and the right side holds group names,
		// matching the order built at the end of getGroups4ProjectPermissionKey.
		Pair<Set<String>, Set<String>> allowGroups4ProjectPermissionKey = getGroups4ProjectPermissionKey(project, ProjectPermissions.VIEW_VOTERS_AND_WATCHERS);	

		// The extra search runs with the query, the searchAll flag, the project key, and the
		// permitted users and groups.
		AgentResultsResponse disableAgents = agentWorkload.searchAgentWorkloadForProject(query, searchAll, projectKey, allowGroups4ProjectPermissionKey.getLeft(), allowGroups4ProjectPermissionKey.getRight());
		AgentResultsResponse enabledAgents = agentWorkload.fromString(newData);
		// The downstream result is passed first and the extra search second; enabledAgents is what
		// gets serialized afterwards.
		agentWorkload.mergeAgentResultsResponse(enabledAgents, disableAgents);
		newData = agentWorkload.toString(enabledAgents);
		final byte[] newBytes = newData.getBytes(servletResponse.getCharacterEncoding());
		// The length is the byte count in the response's encoding, not the character count. For
		// example, "ü" in UTF-8 counts as 2 bytes.
		servletResponse.setContentLength(newBytes.length);
		servletResponse.getOutputStream().write(newBytes);
		// Flushing commits the status, headers and body to the client.
		servletResponse.getOutputStream().flush();
	}
	
	/**
	 * Despite its name, this returns both users and groups for the given permission. A null
	 * project, or a project without a permission scheme, gives two empty sets.
	 */
	private Pair<Set<String>, Set<String>> getGroups4ProjectPermissionKey(final Project project, final ProjectPermissionKey projectPermissionKey) {
		if (project == null) {
			LOG.info("No project found ");
			return Pair.of(Collections.<String>emptySet(), Collections.<String>emptySet());
		}
		
		Scheme permissionScheme = permissionSchemeManager.getSchemeFor(project);		
		if (permissionScheme == null) {			
			LOG.info("No permission scheme found for project: " + project.getKey());
			return Pair.of(Collections.<String>emptySet(), Collections.<String>emptySet());
		}

		// Collect the groups and users holding the given permission in this permission scheme.
		final Collection<PermissionSchemeEntry> permissionEntities = permissionSchemeManager.getPermissionSchemeEntries(permissionScheme, projectPermissionKey);
		final Set<String> setGroups = new HashSet<>();
		final Set<String> setUsers = new HashSet<>();
		for (PermissionSchemeEntry entity: permissionEntities) {
			LOG.debug("entity.getType(): " + entity.getType());
			
			// For a "group" entry, the parameter is taken as the group name.
			if (entity.getType().equals("group")) {
				setGroups.add(entity.getParameter());
				LOG.info("Group " + entity.getParameter() + " has Assign Issues permission on project " + project.getKey());
			}
			if (entity.getType().equals("projectrole")) {
				// retrieve the users or groups for the project role.
				final Long roleId = Long.parseLong(entity.getParameter());
				final ProjectRole projectRole = projectRoleManager.getProjectRole(roleId);
				if (projectRole != null) {
					// The role actors are resolved for this project, so the same role can give
					// different members in different projects. Group actors go to the group set
					// and user actors to the user set.
					Set<RoleActor> roleActors = projectRoleManager.getProjectRoleActors(projectRole, project).getRoleActors();
					for (RoleActor roleActor : roleActors) {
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
		
		// HashSets drop duplicates, such as a group granted both directly and through a role.
		return Pair.of(setUsers,setGroups);
	}

	@Override
	public void destroy() {}
}
