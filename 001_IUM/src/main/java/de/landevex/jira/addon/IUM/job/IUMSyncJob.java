/*
 * Copies the active members of one or more source groups into a target group, once for the
 * software application and once for the service desk application, and returns one ProcessResult
 * for each configured pair. doProcessingJob reads each pair from the job parameters, falling back
 * to the stored settings, and hands it to processPair. processPair gathers the candidates, drops
 * users who already hold the application through another role group, trims the list to the
 * free-version limit and adds the rest. The helper set by injectService on the singleton drives
 * both the exclusion and the limit; if it was never injected, neither step runs and every
 * candidate is tried.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.model.TrialProcessing;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group sync job ("SyncJob"): copies the active members of the configured source groups (';'
 * separated) into the software and the service desk target group, which are IUM disabled groups.
 * Members that already have the application through another role group are left out, since the
 * daily job would take them out of the disabled group again. On the free version a target group
 * takes at most 5 users; the users left out are reported as an admin alert.
 */
public class IUMSyncJob implements IJob {

	private Logger LOG = LoggerFactory.getLogger(IUMSyncJob.class);
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Created lazily by getInstance; injectService writes into this object, so every caller of
	 * getInstance shares the same services.
	 */
	private static IUMSyncJob instance;

	/**
	 * Stays null until injectService runs; processPair and getUsersWithAccessExceptPairedGroup
	 * check it and skip the free-version limit and the access exclusion while it is missing.
	 */
	private HelperTrialProcessing helperTrialProcessing;
	private PocketRepository pocketRepository;
	private JobResultRepository jobResultRepository;

	private IUMSyncJob() {
	}

	public static IUMSyncJob getInstance() {
		if (instance == null) {
			instance = new IUMSyncJob();
		}
		return instance;
	}

	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository,
							  JobResultRepository jobResultRepository) {
		// Writes to the static singleton, so anyone who gets the job through getInstance sees
		// these services; call it before doProcessingJob or the helper-based steps are skipped.
		instance.helperTrialProcessing = helperTrialProcessing;
		instance.pocketRepository = pocketRepository;
		instance.jobResultRepository = jobResultRepository;
	}

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {

		if (LOG.isDebugEnabled()) { LOG.debug("IUMSyncJob Process #[" + SDF.format(new Date()) + "] "); }

		final List<ProcessResult> processResultList = new ArrayList<>();
		// Used only when the free-version alert is raised, to pass on who ran the job.
		final String currentUser = (String) parameters.get("current_user");

		// The software pair is processed first, then the service desk pair; an unconfigured pair
		// adds nothing, so the list holds zero to two results.
		processResultList.addAll(processPair(parameter(parameters, "source_software_groups", DAO.getSyncSoftwareSrcGroups()),
				parameter(parameters, "target_software_group", DAO.getSyncSoftwareTargetGroups()),
				ApplicationKeys.SOFTWARE, currentUser));
		processResultList.addAll(processPair(parameter(parameters, "source_sdesk_groups", DAO.getSyncSDeskSrcGroups()),
				parameter(parameters, "target_sdesk_group", DAO.getSyncSDeskTargetGroups()),
				ApplicationKeys.SERVICE_DESK, currentUser));

		if (LOG.isDebugEnabled()) { LOG.debug("IUMSyncJob Processed #[" + SDF.format(new Date()) + "] "); }
		return processResultList;
	}

	/**
	 * Returns no result when the pair is not configured, else one result counting the copies.
	 */
	private List<ProcessResult> processPair(String sourceGroups, String targetGroup, ApplicationKey applicationKey, String currentUser) {

		// If either side is blank the pair is treated as switched off, and no result is added at
		// all.
		if (StringUtils.isBlank(sourceGroups) || StringUtils.isBlank(targetGroup)) {
			return Collections.emptyList();
		}
		final ProcessResult processResult = new ProcessResult(Process.SYNC_JOB, sourceGroups, targetGroup);

		final GroupManager groupManager = ComponentAccessor.getGroupManager();
		final UserUtil userUtil = ComponentAccessor.getUserUtil();
		final Group jiraTargetGroup = groupManager.getGroup(targetGroup);
		// A missing target still yields a result, carrying only this message, so the caller can
		// see that the pair was attempted.
		if (jiraTargetGroup == null) {
			processResult.setMessage("Target group " + targetGroup + " does not exist");
			LOG.warn("IUMSyncJob target group {} does not exist", targetGroup);
			return Collections.singletonList(processResult);
		}

		// Users with the application through another role group than the paired IUM group.
		final Set<ApplicationUser> otherAccess = getUsersWithAccessExceptPairedGroup(applicationKey, targetGroup);

		// the members to copy, each user once
		final Map<String, ApplicationUser> candidates = new LinkedHashMap<>();
		// Source names are separated by ';'; for example " a ; ;b" yields a and b after trimming.
		// An empty entry, the target itself (case ignored) or a group that does not exist is
		// skipped.
		for (String sourceGroup : sourceGroups.split(";")) {
			String groupName = sourceGroup.trim();
			if (groupName.isEmpty() || groupName.equalsIgnoreCase(targetGroup) || groupManager.getGroup(groupName) == null) {
				continue;
			}
			for (ApplicationUser user : groupManager.getUsersInGroup(groupName)) {
				// A user qualifies only when he is active, does not already hold the application
				// elsewhere and is not yet in the target. putIfAbsent, keyed by user name, keeps
				// one entry for a user who sits in several source groups.
				if (user.isActive() && !otherAccess.contains(user)
						&& !groupManager.isUserInGroup(user, jiraTargetGroup)) {
					candidates.putIfAbsent(user.getName(), user);
				}
			}
		}
		List<ApplicationUser> users = new ArrayList<>(candidates.values());
		// Sorting by name means the free-version cut always drops the users that come last in name
		// order, not an arbitrary set.
		users.sort(Comparator.comparing(ApplicationUser::getName));

		// The free version limits the target group to 5 users.
		if (helperTrialProcessing != null && !users.isEmpty()) {
			TrialProcessing trialProcessing = helperTrialProcessing.exceedLimitByCopyUsers2Group(targetGroup, users.size());
			if (trialProcessing.isWarning()) {
				// For example, 8 candidates with an excess of 3 keep the first 5 by name. The min
				// keeps the cut inside the list if the reported excess is larger than the list.
				int exceed = Math.min(trialProcessing.getExceed(), users.size());
				users = users.subList(0, users.size() - exceed);
				processResult.setMessage(String.format("Free version: %d users not copied to %s", exceed, targetGroup));
				helperTrialProcessing.markSyncProcessingError(AlertType.ALERT_JOBS_MEMBERSHIP, currentUser, targetGroup, exceed);
			}
		}

		// The count goes up only for successful adds. Each failure is logged and overwrites the
		// message, so only the last error remains.
		processResult.setUserCopied(0);
		for (ApplicationUser user : users) {
			try {
				userUtil.addUserToGroup(jiraTargetGroup, user);
				processResult.setUserCopied(processResult.getUserCopied() + 1);
				processResult.getUsers().add(user.getName());
				if (LOG.isInfoEnabled()) { LOG.info("IUMSyncJob copied user {} to group {} ", user.getName(), targetGroup); }
			} catch (Exception e) {
				LOG.error("Exception " + e.getMessage(), e);
				processResult.setMessage("Exception: " + e.getMessage());
			}
		}
		return Collections.singletonList(processResult);
	}

	/**
	 * Finds the enabled IUM group paired with the target disabled group and asks the helper for
	 * the users who get the application through any other group. An empty set, which excludes
	 * nobody, is returned when the helper is missing or the lookup throws.
	 */
	private Set<ApplicationUser> getUsersWithAccessExceptPairedGroup(ApplicationKey applicationKey, String targetGroup) {
		if (helperTrialProcessing == null) {
			return Collections.emptySet();
		}
		String[] disabledGroups = DAO.getIUMGroupsDisabled().split(",");
		String[] enabledGroups = DAO.getIUMGroups().split(",");
		String pairedGroup = "";
		// Entry i of the disabled list pairs with entry i of the enabled list; extra entries in
		// the longer list are ignored, and a later match overrides an earlier one.
		for (int i = 0; i < disabledGroups.length && i < enabledGroups.length; i++) {
			if (disabledGroups[i].trim().equalsIgnoreCase(targetGroup)) {
				pairedGroup = enabledGroups[i].trim();
			}
		}
		try {
			return helperTrialProcessing.getUsersWithGenericAccessExceptGroup(applicationKey, pairedGroup);
		} catch (Exception e) {
			LOG.error("Exception " + e.getMessage(), e);
			return Collections.emptySet();
		}
	}

	/**
	 * A parameter that is present wins over the stored setting even when it is an empty string.
	 * toString is used, so values that are not strings are accepted as well.
	 */
	private static String parameter(Map<String, Serializable> parameters, String key, String defaultValue) {
		Serializable value = parameters.get(key);
		return value != null ? value.toString() : defaultValue;
	}
}
