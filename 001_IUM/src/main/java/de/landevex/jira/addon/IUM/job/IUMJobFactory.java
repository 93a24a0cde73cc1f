package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;

/**
 * Factory returning the job instance; nodes with and without a cluster node id both get the cluster job.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class IUMJobFactory {

	public static IJob getJobInstance(){
		ClusterManager clusterManager = ComponentAccessor.getComponent(ClusterManager.class);
		// The node id only selects a branch and is never passed to the returned job.
		if(clusterManager.getNodeId()==null){
			return IUMClusterJob.getInstance();
		}else{
			return IUMClusterJob.getInstance();
		}
	}
	
}
