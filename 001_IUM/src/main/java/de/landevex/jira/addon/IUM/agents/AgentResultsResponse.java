/*
 * Immutable-reference JSON result of an agent workload search: the query text, a count of agents,
 * the list of agent responses, a map from assignee key to workload details, and paging fields.
 * Jackson auto-detection is declared here, while the workload service serializes it with Gson,
 * which reads the fields directly. The total is the only field that can change after construction;
 * add2Total changes it when two responses are merged.
 */
package de.landevex.jira.addon.IUM.agents;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class AgentResultsResponse {

    /**
     * Shared instance with an empty query, all counts zero and the empty list and map from
     * java.util.Collections.
     */
    public final static AgentResultsResponse EMPTY = new AgentResultsResponse("", 0, 0,  0, 0, Collections.emptyList(), Collections.emptyMap());

    private final String query;
    /**
     * Not final because add2Total raises it after construction.
     */
    private int total;
    private final List<AgentResponse> results;
    private final Map<String, AgentWorkloadDetails> agentWorkloads;

    private int pageNumber;
    private int resultsPerPage;
    private int pageRange;


    /**
     * Keeps the given list and map references as they are, so later changes to them show through
     * the getters.
     */
    public AgentResultsResponse(String query, int total, int pageNumber, int resultsPerPage, int pageRange,
                                List<AgentResponse> results, Map<String, AgentWorkloadDetails> agentWorkloads) {

        this.query = query;
        this.total = total;
        this.results = results;
        this.agentWorkloads = agentWorkloads;

        this.pageNumber = pageNumber;
        this.resultsPerPage = resultsPerPage;
        this.pageRange = pageRange;
    }


    /**
     * Used when no paging applies: page number, results per page and page range are all set to
     * zero.
     */
    public AgentResultsResponse(String query, int total, List<AgentResponse> results, Map<String, AgentWorkloadDetails> agentWorkloads) {

        this(query, total, 0, 0, 0, results, agentWorkloads);
    }


    public int getPageNumber() {
        return pageNumber;
    }

    public int getResultsPerPage() {
        return resultsPerPage;
    }

    public int getPageRange() {
        return pageRange;
    }

    public String getQuery() {
        return query;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Adds a signed delta, for example 3 plus 2 gives 5.
     */
    public void add2Total(int added) {
        this.total += added;
    }

    public List<AgentResponse> getResults() {
        return results;
    }

    public Map<String, AgentWorkloadDetails> getAgentWorkloads() {
        return agentWorkloads;
    }

}
