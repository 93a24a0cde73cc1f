// Stand-in for the service desk's agents search of a project (/rest/servicedesk/1/pages/people/agents/<key>/search):
// the licensed agents (members of the jira-servicedesk role's groups) whose name matches the query, as JSON.
package standin.runner;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final class ServiceDeskAgents extends HttpServlet {

    private final ApplicationRoleManager roles;
    private final GroupManager groups;

    ServiceDeskAgents(ApplicationRoleManager roles, GroupManager groups) {
        this.roles = roles;
        this.groups = groups;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getPathInfo() == null || !request.getPathInfo().matches("/\\w+/pages/people/agents/\\w+/search")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String query = request.getParameter("query") == null ? "" : request.getParameter("query").toLowerCase(Locale.ROOT);
        Map<String, ApplicationUser> agents = new TreeMap<>();
        for (ApplicationRole role : roles.getRole(ApplicationKey.valueOf("jira-servicedesk"))) {
            for (Group group : role.getGroups()) {
                for (ApplicationUser user : groups.getUsersInGroup(group)) {
                    if (user.getName().toLowerCase(Locale.ROOT).startsWith(query)) {
                        agents.put(user.getName(), user);
                    }
                }
            }
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (ApplicationUser user : agents.values()) {
            Map<String, Object> agent = new LinkedHashMap<>();
            agent.put("key", user.getKey());
            agent.put("name", user.getName());
            agent.put("displayName", user.getDisplayName());
            agent.put("emailAddress", user.getEmailAddress());
            agent.put("isAdmin", false);
            results.add(agent);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("query", query);
        body.put("total", results.size());
        body.put("results", results);
        body.put("agentWorkloads", Map.of());
        response.setContentType("application/json;charset=UTF-8");
        new ObjectMapper().writeValue(response.getWriter(), body);
    }
}
