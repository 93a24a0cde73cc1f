/*
 * Frees licenses by taking long-inactive IUM users out of the enabled group of each IUM group pair
 * once that group is filled past a threshold. doProcessingJob works out the inactivity cutoff, the
 * threshold and the removal count for each application from the job parameters or the stored
 * settings. It then walks the comma-separated enabled, disabled and queue-size lists in step with
 * the software and service desk keys and calls processGroup for each pair that has both names.
 * processGroup computes the fill level, fetches the inactive members from the pocket repository
 * and removes them one at a time, updating cache, analytics and sessions as it goes. injectService
 * must run first: without the pocket repository the job returns no results.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import de.landevex.jira.addon.IUM.analytical.CounterActionEventType;
import de.landevex.jira.addon.IUM.analytical.UserActionEventType;
import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.IUMHelperCacheService;
import de.landevex.jira.addon.IUM.impl.PublisherHelper;
import de.landevex.jira.addon.IUM.model.NavUserDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;
import de.landevex.jira.addon.IUM.side.VerifyMessage;
import de.landevex.jira.addon.IUM.utils.Constants;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group-level removal job ("LevelJob"). For the Jira (first) and JSM (second) IUM group pair: once
 * the enabled group is filled to watcherGroupLevel percent of its shared licenses (the queue size,
 * or the application's seats when the queue is unlimited), the IUM users of the pair, that is the
 * members of both groups, inactive longer than watcherInactivityDuration are taken out of the
 * enabled group, the longest inactive first. At most the Jira/JSM removal count is removed per run,
 * and never fewer than the minimum removal count allows.
 */
public class IUMWatcherJob implements IJob {

	private Logger LOG = LoggerFactory.getLogger(IUMWatcherJob.class);
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Created lazily by getInstance and filled by injectService, so every caller shares the same
	 * services.
	 */
	private static IUMWatcherJob instance;

	private HelperTrialProcessing helperTrialProcessing;
	private PocketRepository pocketRepository;
	private JobResultRepository jobResultRepository;

	private IUMWatcherJob() {
	}

	public static IUMWatcherJob getInstance() {
		if (instance == null) {
			instance = new IUMWatcherJob();
		}
		return instance;
	}

	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository,
							  JobResultRepository jobResultRepository) {
		instance.helperTrialProcessing = helperTrialProcessing;
		instance.pocketRepository = pocketRepository;
		instance.jobResultRepository = jobResultRepository;
	}

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {

		if (LOG.isDebugEnabled()) { LOG.debug("IUMWatcherJob Process #[" + SDF.format(new Date()) + "] "); }

		final List<ProcessResult> processResultList = new ArrayList<>();
		// With no repository injected the job cannot query activity, so it returns an empty list
		// instead of failing.
		if (pocketRepository == null) {
			return processResultList;
		}

		// A Long parameter is taken as milliseconds unchanged. Otherwise the stored duration is
		// read as minutes, so "30" becomes 30*60*1000 = 1,800,000 ms. A result of zero or less
		// falls back to the default interval.
		Serializable interval = parameters.get("watcher_inactivity_interval");
		long inactivityInterval = interval instanceof Long ? (Long) interval
				: ParseUtil.safeParseLong(DAO.getWatcherInactivityDuration()) * 60L * 1000L;
		if (inactivityInterval <= 0) inactivityInterval = JobData.DEFAULT_USER_INACTIVITY_INTERVAL;
		// A user whose last activity lies before this cutoff counts as inactive.
		final Timestamp ts = new Timestamp(System.currentTimeMillis() - inactivityInterval);

		final int groupLevel = ParseUtil.safeParseInt(parameter(parameters, "watcher_group_level", DAO.getWatcherGroupLevel()),
				Constants.GROUP_THRESHOLD);
		final boolean isTrial = ConditionEvaluatorImpl.computeLicenseStatus() == VerifyMessage.LicenseStatus.LICENSE_STATUS_FREE;
		// The license status sets the minimum for both removal counts, and Math.max below raises a
		// configured count to it. For example, with a minimum of 5, a configured 2 becomes 5.
		final int minRemovalCount = isTrial ? Constants.WATCHER_MIN_REMOVAL_COUNT_TRIAL : Constants.WATCHER_MIN_REMOVAL_COUNT;
		final int[] removalCounts = {
				Math.max(ParseUtil.safeParseInt(parameter(parameters, "watcher_jira_removal_count", DAO.getWatcherJiraRemovalCount()),
						Constants.WATCHER_MIN_REMOVAL_COUNT), minRemovalCount),
				Math.max(ParseUtil.safeParseInt(parameter(parameters, "watcher_jsm_removal_count", DAO.getWatcherJSMRemovalCount()),
						Constants.WATCHER_MIN_REMOVAL_COUNT), minRemovalCount)};
		// Index 0 is the software pair and index 1 the service desk pair. The loop stops at the
		// shortest of the key, enabled and disabled arrays, so at most two pairs are processed.
		final ApplicationKey[] applicationKeys = {ApplicationKeys.SOFTWARE, ApplicationKeys.SERVICE_DESK};

		final String[] enableGroups = parameter(parameters, "enable_groups", DAO.getIUMGroups()).split(",");
		final String[] disableGroups = parameter(parameters, "disable_groups", DAO.getIUMGroupsDisabled()).split(",");
		final String[] queueSizes = DAO.getQueueSize().split(",");

		for (int i = 0; i < applicationKeys.length && i < enableGroups.length && i < disableGroups.length; i++) {
			String enableGroup = enableGroups[i].trim();
			String disableGroup = disableGroups[i].trim();
			if (StringUtils.isEmpty(enableGroup) || StringUtils.isEmpty(disableGroup)) {
				continue;
			}
			// A missing queue-size entry gives 0, and 0 is also the parse fallback; processGroup
			// then uses the application's seats as capacity.
			int queueSize = i < queueSizes.length ? ParseUtil.safeParseInt(queueSizes[i].trim(), 0) : 0;
			processResultList.add(processGroup(enableGroup, disableGroup, queueSize, applicationKeys[i],
					groupLevel, removalCounts[i], ts));
		}

		if (LOG.isDebugEnabled()) { LOG.debug("IUMWatcherJob Processed #[" + SDF.format(new Date()) + "] "); }
		return processResultList;
	}

	private ProcessResult processGroup(String enableGroup, String disableGroup, int queueSize, ApplicationKey applicationKey,
									   int groupLevel, int removalCount, Timestamp ts) {

		// userRemoved starts at 0, so every early return still reports a count.
		final ProcessResult processResult = new ProcessResult(Process.WATCHER_JOB, enableGroup, disableGroup);
		processResult.setUserRemoved(0);

		final GroupManager groupManager = ComponentAccessor.getGroupManager();
		final Group group = groupManager.getGroup(enableGroup);
		if (group == null) {
			return processResult;
		}

		// Capacity is the queue size when it is positive, otherwise the application's seats from
		// the helper, otherwise 0, in which case nothing is removed.
		int capacity = queueSize > 0 ? queueSize : (helperTrialProcessing != null ? helperTrialProcessing.getSeats(applicationKey) : 0);
		int members = groupManager.getUsersInGroupCount(enableGroup);
		// e.g. 19 members of 20 licenses is a level of 95
		long level = capacity > 0 ? members * 100L / capacity : 0;
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMWatcherJob group {} members={} capacity={} level={} threshold={}", enableGroup, members, capacity, level, groupLevel);
		}
		// Integer division rounds the level down. With a threshold of 90, 17 of 20 gives 85 and
		// nothing is removed, while 18 of 20 gives 90 and the run goes on.
		if (capacity <= 0 || level < groupLevel) {
			return processResult;
		}

		final UserManager userManager = ComponentAccessor.getUserManager();
		final UserUtil userUtil = ComponentAccessor.getUserUtil();
		final LandevexUserSessionTracker sessionTracker = LandevexUserSessionTracker.getInstance();

		// Fetches the members of both groups whose activity lies before ts, with the removal count
		// passed as the last argument to bound the batch; which users come back, and in what
		// order, is up to the repository.
		List<NavUserDTO> inactiveUsers = pocketRepository.getNavUserForGroupWithGroupLtTime(enableGroup, disableGroup, ts, 0, removalCount);
		for (NavUserDTO navUser : inactiveUsers) {
			// The extended user name is used when present. An entry with neither name, or with no
			// matching Jira user, is skipped and not counted.
			String userName = navUser.getUserNameEx() != null ? navUser.getUserNameEx() : navUser.getUserName();
			if (userName == null) {
				continue;
			}
			try {
				ApplicationUser user = userManager.getUserByName(userName);
				if (user == null) {
					continue;
				}
				// Removal happens first, so if it throws, no cache entry, event, count or session
				// change is recorded for that user; the exception is logged and the loop moves on
				// to the next user.
				userUtil.removeUserFromGroup(group, user);
				IUMHelperCacheService.getInstance().addUserToRemovalCache(userName);
				PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_GROUP_REMOVAL, user.getName(), enableGroup);
				PublisherHelper.emitUserActionEvent(user, enableGroup, UserActionEventType.USER_JOB_REVOKED);
				processResult.setUserRemoved(processResult.getUserRemoved() + 1);
				processResult.getUsers().add(user.getName());
				if (LOG.isInfoEnabled()) { LOG.info("IUMWatcherJob removed user {} from group {} ", userName, enableGroup); }

				// Invalidates the removed user's tracked session, but only when the repository row
				// carries a session id.
				if (navUser.getSessionId() != null) {
					sessionTracker.markSessionAsInvalid(navUser.getSessionId());
				}
			} catch (Exception e) {
				LOG.error("Exception[removeUserFromGroup]: " + e.getMessage(), e);
			}
		}
		return processResult;
	}

	/**
	 * A parameter that is present overrides the stored setting even when it is empty; its toString
	 * is used.
	 */
	private static String parameter(Map<String, Serializable> parameters, String key, String defaultValue) {
		Serializable value = parameters.get(key);
		return value != null ? value.toString() : defaultValue;
	}
}
