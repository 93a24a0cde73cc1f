package de.landevex.jira.addon.IUM.job;

/**
 * The removal job as the cluster cache sees it: PropertyCacheEntryAdapter starts and stops it when
 * "workingJob" changes on another node. JobClusterService is the one implementation.
 */
public interface JobService {

    boolean start();

    boolean stop();

    boolean isWorking();
}
