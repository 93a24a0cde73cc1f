package de.landevex.jira.addon.IUM.agents;

/**
 * An agent's open issue count and the JQL that lists those issues.
 */
public class AgentWorkloadDetails {

    private long total;
    private String jql;

    public AgentWorkloadDetails(long total, String jql) {
        this.total = total;
        this.jql = jql;
    }

    /**
     * Adds the issues of one more result page.
     */
    public void add2Totals(int count) {
        this.total += count;
    }

    public long getTotal() {
        return total;
    }

    public String getJql() {
        return jql;
    }
}
