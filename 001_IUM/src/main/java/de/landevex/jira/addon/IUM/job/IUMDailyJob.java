/*
 * Keeps configured pairs of source and target groups in line with the Jira application roles. The
 * first entries of `DAO.getIUMGroups` and `DAO.getIUMGroupsDisabled` form the pair checked against
 * the Jira Software role. The second entries form the pair checked against the Service Desk role.
 * For each pair, `processPair` removes from both groups the users who also get the role through
 * another of its groups, and also the inactive users. The counts are recorded in one
 * `ProcessResult` per pair. `applicationRoleManager` comes from the second `injectService`;
 * without it no role is found, the access sets are empty, and only inactive users are removed.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.google.common.collect.Sets;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMDailyJob implements IJob {

	private Logger LOG = LoggerFactory.getLogger(IUMDailyJob.class);
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static IUMDailyJob instance;

	private HelperTrialProcessing helperTrialProcessing;
	private PocketRepository pocketRepository;
	private JobResultRepository jobResultRepository;
	private ApplicationRoleManager applicationRoleManager;

	/**
	 * Read once at class load; used by the two access lookups, while `doProcessingJob` passes its
	 * own `UserUtil` to `processPair`.
	 */
	private static UserUtil userUtil = ComponentAccessor.getUserUtil();

	private IUMDailyJob() {
	}

	public static IUMDailyJob getInstance() {
		if (instance == null) {
			instance = new IUMDailyJob();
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
	public void injectService(ApplicationRoleManager applicationRoleManager) {
		instance.applicationRoleManager = applicationRoleManager;
	}

	int syncUsers = 0;

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) throws RemoveException {

		if ( LOG.isDebugEnabled()) {  LOG.debug(  "IUMDailyJob Process #[" + SDF.format( new Date()) + "] "); }

		final List<ProcessResult> processResultList = new ArrayList<>();

		// Both are comma-separated lists paired by position, so the same index in each list forms
		// one pair.
		final String sourceGroups = DAO.getIUMGroups();
		final String targetGroup = DAO.getIUMGroupsDisabled();
		if ( LOG.isDebugEnabled()) { LOG.debug( "IUMDailyJob Sync groups = {} -> {}  at [ {} ] ",
				sourceGroups, targetGroup,  SDF.format( new Date() )); }

		// The job runs only with a result repository and with both group lists non-empty.
		if ( jobResultRepository != null
				&& ( ! isEmpty( sourceGroups )
				&& ( ! isEmpty( targetGroup )))) {

			String[] iumGroups = sourceGroups.split( ",");
			String[] iumGroupDISs =  targetGroup.split( ",");

			final GroupManager groupManager = ComponentAccessor.getGroupManager();
			ComponentAccessor.getUserManager  ();
			final UserUtil userUtil = ComponentAccessor.getUserUtil  ();

			// For example, with sources "a,b" and targets "x", only the Software pair (a, x) runs,
			// because the second target is missing.
			if ( ( iumGroups.length > 0 )
					&& ( iumGroupDISs.length > 0 ) ) {
				// The source group is left out of the access set, so being a member of the source
				// group alone does not count as access.
				Set<ApplicationUser> userJiraAccess = getUsersWithJiraAccessExceptGroup( iumGroups[0] ) ;
				ProcessResult processResult = processPair( groupManager, userUtil, iumGroups[0], iumGroupDISs[0], userJiraAccess ) ;
				processResultList.add( processResult);
			}
			if ( ( iumGroups.length > 1 )
					&& ( iumGroupDISs.length > 1 ) ) {
				Set<ApplicationUser> userSDeskAccess = getUsersWithSDeskAccessExceptGroup( iumGroups[1] ) ;
				ProcessResult processResult = processPair( groupManager, userUtil, iumGroups[1], iumGroupDISs[1], userSDeskAccess ) ;
				processResultList.add( processResult );
			}

			if ( LOG.isDebugEnabled())  LOG.debug( "IUMDailyJob copied #"+syncUsers+" to group "+ targetGroup );
		}

		if ( LOG.isDebugEnabled()) { LOG.debug(  "IUMDailyJob Processed #[" + SDF.format( new Date()) + "] "); }
		return processResultList;
	}

	private ProcessResult processPair( GroupManager groupManager, UserUtil userUtil, final String sourceGroups,
									   final String targetGroup,  Set<ApplicationUser> applicationUserAccess ) {

		if ( LOG.isDebugEnabled()) { LOG.debug( "IUMDailyJob Sync groups = {} -> {}  at [ {} ] ",
				sourceGroups, targetGroup,  SDF.format( new Date() )); }

		// Labels the result with the pair's group names; if either group does not exist in Jira,
		// the result is returned without any counts set.
		ProcessResult processResult = new ProcessResult( "DailyJob",
				sourceGroups,
				targetGroup);

		if ( ( sourceGroups != null ) && ( targetGroup != null ) ) {

			Group jiraSourceGroup = groupManager.getGroup(sourceGroups);
			Group jiraTargetGroup = groupManager.getGroup(targetGroup);

			if (jiraSourceGroup != null && jiraTargetGroup != null) {

				// The memberships are copied into local sets that are never changed, so the
				// intersection views below stay stable while Jira group memberships are being
				// removed.
				Set<ApplicationUser> sourceUsers =  groupManager.getUsersInGroup(sourceGroups ).stream()
						.collect(Collectors.toSet());

				Set<ApplicationUser> targetUsers =  groupManager.getUsersInGroup(targetGroup ).stream()
						.collect(Collectors.toSet());

				// members that already have access through another group of the application
				Sets.SetView<ApplicationUser> sourceUsersWithAccess = Sets.intersection( sourceUsers, applicationUserAccess);
				Sets.SetView<ApplicationUser> targetUsersWithAccess = Sets.intersection( targetUsers, applicationUserAccess);

				processResult.setUserRemoved( 0);

				// Target members who already have the role through another group are removed from
				// the target group and counted in `userRemoved`.
				targetUsersWithAccess.stream().forEach(user -> {
					try {
						userUtil.removeUserFromGroup(jiraTargetGroup, user );
						processResult.setUserRemoved( processResult.getUserRemoved() + 1);
						if (LOG.isInfoEnabled()) { LOG.info("IUMDailyJob removed user {} to group   {} ", user.getUsername(), targetGroup);	}
					} catch ( Exception e ) {
						LOG.error( "Exception " + e.getMessage(), e );
					}
				});

				// Inactive target members are removed as well, so a user who is both inactive and
				// has access elsewhere goes through both loops.
				targetUsers.stream().filter( user -> !user.isActive()).forEach(user -> {
					try {
						userUtil.removeUserFromGroup(jiraTargetGroup, user );
						processResult.setUserRemoved( processResult.getUserRemoved() + 1);
						if (LOG.isInfoEnabled()) {  LOG.info("IUMDailyJob removed user {} to group   {} ", user.getUsername(), targetGroup);	}
					} catch ( Exception e ) {
						LOG.error( "Exception " + e.getMessage(), e );
					}
				});

				processResult.setUserCopied( 0);

				// Source members who have access elsewhere are removed from the source group, and
				// the count goes to `userCopied`.
				sourceUsersWithAccess.stream().forEach(user -> {
					try {
						userUtil.removeUserFromGroup(jiraSourceGroup, user );
						processResult.setUserCopied( processResult.getUserCopied() + 1);
						if (LOG.isInfoEnabled())  LOG.info("IUMDailyJob removed user {} to group   {} ", user.getUsername(), jiraSourceGroup);
					} catch ( Exception e ) {
						LOG.error( "Exception " + e.getMessage(), e );
					}
				});

				// Inactive source members are removed and counted in `userRemoved`, which already
				// holds the count from the target group.
				sourceUsers.stream().filter( user -> !user.isActive()).forEach(user -> {
					try {
						userUtil.removeUserFromGroup(jiraSourceGroup, user );
						processResult.setUserRemoved( processResult.getUserRemoved() + 1);
						if (LOG.isInfoEnabled())  LOG.info("IUMDailyJob removed user {} to group   {} ", user.getUsername(), jiraSourceGroup);
					} catch ( Exception e ) {
						LOG.error( "Exception " + e.getMessage(), e );
					}
				});
			}
		} else {
			LOG.warn("IUMDailyJob skipped Empty Source/Target config");
		}
		return processResult;
	}

	@WebSudoRequired
	public SortedSet<ApplicationUser> getUsersWithJiraAccessExceptGroup( String filterGroup) {
		// Collects the users of every group in the Software role except `filterGroup`, compared
		// without regard to case; if the role is not found, an empty set is returned.
		ApplicationRole applicationRole = getApplicationRole(this.applicationRoleManager, ApplicationKeys.SOFTWARE );
		if ( applicationRole != null ) {
			List<String> groups = applicationRole.getGroups().stream()
					.map( Group::getName )
					.filter( name -> ! name.equalsIgnoreCase( filterGroup ))
					.collect( Collectors.toList() );
			return userUtil.getAllUsersInGroupNames(groups);
		}
		return new TreeSet<>();
	}

	@WebSudoRequired
	public SortedSet<ApplicationUser> getUsersWithSDeskAccessExceptGroup( String filterGroup) {
		// Same lookup as above, but for the Service Desk role.
		ApplicationRole applicationRole = getApplicationRole(this.applicationRoleManager, ApplicationKeys.SERVICE_DESK);
		if ( applicationRole != null ) {
			List<String> groups = applicationRole.getGroups().stream()
					.map( Group::getName )
					.filter( name -> ! name.equalsIgnoreCase( filterGroup ))
					.collect( Collectors.toList() );
			return userUtil.getAllUsersInGroupNames(groups);
		}
		return new TreeSet<>();
	}

	private static boolean isEmpty(final String value) {
		return (
				null == value
						||
						0 == value.length()
		);
	}
	/**
	 * Returns the first role whose key equals `applicationKey`, or null when none matches or
	 * either argument is null.
	 */
	private static ApplicationRole getApplicationRole(ApplicationRoleManager applicationRoleManager, ApplicationKey applicationKey) {
		if (applicationRoleManager != null && applicationKey != null) {
			List<ApplicationRole> applicationRoleList =
					applicationRoleManager.getRoles().stream()
							.filter(applicationRole -> applicationRole.getKey().equals(applicationKey))
							.collect(Collectors.toList());
			return applicationRoleList.size() > 0 ? applicationRoleList.get(0) : null;
		}
		return null;
	}

}
