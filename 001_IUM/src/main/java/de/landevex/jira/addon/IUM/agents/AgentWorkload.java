/*
 * Contract for searching a project's agent workload, converting a result to and from a JSON
 * string, and merging a result for enabled agents with one for disabled agents.
 */
package de.landevex.jira.addon.IUM.agents;

import java.util.Set;

public interface AgentWorkload {

    public AgentResultsResponse  searchAgentWorkloadForProject(final String todoQuery, final Boolean searchAll, final String projectKey, final Set<String> users, final Set<String> groups);

    public AgentResultsResponse  fromString(final String jsonString);

    public String toString(final AgentResultsResponse agentResultsResponse);

    AgentResultsResponse mergeAgentResultsResponse(AgentResultsResponse enabledAgents, AgentResultsResponse disableAgents);
}
