/*
 * Defines a processing job that gets its services through injectService and runs through
 * doProcessingJob, which takes a map of serializable parameters and returns a list of
 * ProcessResult. Only the three-service injectService has to be implemented. The other overloads
 * default to doing nothing, so a job overrides only those whose services it needs.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.license.JiraLicenseManager;

import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface IJob {
	/**
	 * Declared to throw Jira's PermissionException and RemoveException, so every caller has to
	 * handle both.
	 */
	List<ProcessResult> doProcessingJob(Map<String, Serializable> jobParams) throws PermissionException, RemoveException;

	void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository, JobResultRepository jobResultRepository);

	default void injectService(ApplicationRoleManager applicationRoleManager) {}

	default void injectService(IUMAlertRepository alertRepository) {}

	default void injectService(JiraLicenseManager jiraLicenseManager) {}
}
