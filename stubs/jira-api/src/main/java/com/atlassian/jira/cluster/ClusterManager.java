// Stand-in for the host's cluster manager (host API).
package com.atlassian.jira.cluster;

public interface ClusterManager {

    boolean isClustered();

    String getNodeId();
}
