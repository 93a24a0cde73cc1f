/*
 * Removes the users that the pocket repository reports for each configured group before a cutoff
 * time from the group stored on each record, and marks those records' sessions invalid.
 * `getInstance` hands out one shared object, and `injectService` must fill its repositories first,
 * because `doProcessingJob` does nothing while `pocketRepository` is null. `doProcessingJob` reads
 * the groups page by page and collects the records by user name through `doAddUserActive`. It then
 * runs group removal and session invalidation for each collected user. A single `ProcessResult`
 * carrying the removal count is returned.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import de.landevex.jira.addon.IUM.analytical.CounterActionEventType;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.IUMHelperCacheService;
import de.landevex.jira.addon.IUM.impl.PublisherHelper;
import de.landevex.jira.addon.IUM.model.NavUserDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  IUMClusterJob implements IJob {

	private Logger LOG = LoggerFactory.getLogger(IUMClusterJob.class);
	/**
	 * Shared formatter, used only to build timestamps for log messages.
	 */
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Created lazily by `getInstance`; `injectService` writes its fields into this object.
	 */
	private static IUMClusterJob instance;

	private HelperTrialProcessing helperTrialProcessing;
	private PocketRepository pocketRepository;
	private JobResultRepository jobResultRepository;
	private JobSyncService jobSyncService ;

	private IUMClusterJob() {
	}

	public static IUMClusterJob getInstance() {
		if (instance == null) {
			instance = new IUMClusterJob();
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
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) throws RemoveException {

		if ( LOG.isDebugEnabled()) { LOG.debug(  "IUMClusterJob Process #[" + SDF.format( new Date()) + "] ");	}

		List<ProcessResult> processResultList = new ArrayList<>();
		// The parameter must hold a `Long` in milliseconds, because it is subtracted from
		// `Date.getTime()`; zero or negative values fall back to
		// `JobData.DEFAULT_USER_INACTIVITY_INTERVAL`.
		long inactivityInterval = ( long) parameters.get( "inactivity_interval" );
		if (inactivityInterval <= 0 ) inactivityInterval = JobData.DEFAULT_USER_INACTIVITY_INTERVAL;

		// The groups scanned come from the DAO configuration, while the labels of the
		// `ProcessResult` come from the job parameters.
		String enableGroups = DAO.getIUMGroups();

		if ( LOG.isDebugEnabled()) {
			LOG.debug( "IUMClusterJob Process with groups={} interval={} at [ {} ] ",
					enableGroups, inactivityInterval,  SDF.format( new Date()) );
		}

		final ProcessResult processResult = new ProcessResult("CleanJob" ,
				( String) parameters.get("enable_groups") ,
				( String) parameters.get("disable_groups")  );

		if ( pocketRepository != null ) {

			// The value is split on commas without trimming; an empty or null configuration gives
			// null, so no group is scanned and the result reports nothing removed.
			final String[] arrayEnableGroups = ( ! isEmpty( enableGroups) ) ? enableGroups.split(",") : null ;

			// Cutoff passed to the repository; with an interval of 86400000 ms it lies exactly one
			// day before now.
			final Timestamp ts = new Timestamp( new Date().getTime() - inactivityInterval );

			if ( LOG.isDebugEnabled()) {
				LOG.debug( "IUMClusterJob Process with groups={} interval={} at [ {} ] ",
						enableGroups, inactivityInterval,  SDF.format( new Date() ));
			}

			GroupManager groupManager = ComponentAccessor.getGroupManager();
			UserManager userManager =  ComponentAccessor.getUserManager  ();
			UserUtil userUtil = ComponentAccessor.getUserUtil  ();


			// Maps each user name to every record collected for it, across all scanned groups.
			final Map<String, List<NavUserDTO>> usersEnabled = new HashMap<String,List<NavUserDTO>>();

			if ( arrayEnableGroups != null ) {

				LandevexUserSessionTracker landevexUserSessionTracker = LandevexUserSessionTracker.getInstance();

				for ( String group : arrayEnableGroups) {

					int count = groupManager.getUsersInGroupCount( group );
					final int cnt = 100;
					// A count of zero still reads one page of 100; with 250 members, pages start
					// at offsets 0, 100 and 200.
					if (count == 0 ) {  count =  cnt;	 }

					// read the inactive users of the group page by page
					for (int i = 0; i < count; i += cnt) {
						List<NavUserDTO> oldestUsers = pocketRepository.getNavUserDisableForGroupLtTime( group,  Collections.emptyList(), ts, i, cnt);
						for (NavUserDTO oldestUser : oldestUsers) {
							doAddUserActive(oldestUser, group, usersEnabled);
						}
					}
				}

				processResult.setUserRemoved( 0 );

				for (Map.Entry<String,List<NavUserDTO>> userEnabled : usersEnabled.entrySet() ) {
					if ( userEnabled.getValue().size() > 0 ) {
						for ( NavUserDTO navUser : userEnabled.getValue() ){
							// `doAddUserActive` fills a missing group name with the scanned group,
							// so every collected record passes this check.
							if ( navUser.getGroupNameEx() != null ) {
								try {
									// The user is looked up by map key, so a user collected in two
									// groups is removed from each of them in turn.
									ApplicationUser user = userManager.getUserByName( userEnabled.getKey() );
									userUtil.removeUserFromGroup( groupManager.getGroup(navUser.getGroupNameEx()), user);
									IUMHelperCacheService.getInstance().addUserToRemovalCache( userEnabled.getKey() );
									PublisherHelper.emitCounterActionEvent( CounterActionEventType.ANALYTICAL_EVENT_AUTO_REMOVAL, user.getName(),navUser.getGroupNameEx() );
									processResult.setUserRemoved( processResult.getUserRemoved() + 1 );

									if ( LOG.isInfoEnabled()) {
										LOG.info( "IUMClusterJob removed user {} from group {} ",
												userEnabled.getKey(), navUser.getGroupNameEx() );
									}
								} catch ( Exception e ) {
									// A failed removal is logged and the loop continues, and the
									// removal counter is not increased.
									LOG.error( "Exception[removeUserFromGroup]: " +e.getMessage(), e);

								}
							}
						}
					}

					// Sessions are invalidated for each record that has an ID, a user name and a
					// session ID, whether or not the group removal above succeeded.
					for ( NavUserDTO navUser : userEnabled.getValue() ) {
						if ( navUser.getID() != null && navUser.getUserName() != null && navUser.getSessionId() != null ) {
							try {
								if ( LOG.isInfoEnabled()) {
									LOG.info( "IUMClusterJob markSessionAsInvalid user {} from sessionId {} ",
											navUser.getUserName(), navUser.getSessionId() );
								}
								landevexUserSessionTracker.markSessionAsInvalid(navUser.getSessionId());
							} catch ( Exception e ) {
								LOG.error( "Exception[markSessionAsInvalid]: " +e.getMessage(), e);
							}
						}
					}
				}
			}
		}

		if ( LOG.isDebugEnabled()) {
			LOG.debug( "IUMClusterJob Processed #[" + SDF.format( new Date()) + "] ");
		}

		processResultList.add( processResult );
		return processResultList;
	}

	private static boolean isEmpty(final String value) {
		return (
				null == value
						||
						0 == value.length()
		);
	}

	/**
	 * Uses `getUserNameEx` when `getUserName` is null, and drops records that have neither name;
	 * the record's group name is set only if it was empty.
	 */
	private void doAddUserActive(NavUserDTO navUser, String group, Map<String,List<NavUserDTO>> usersEnabled ) {

		String userName = ( navUser.getUserName() == null) ? navUser.getUserNameEx() : navUser.getUserName();
		if ( userName != null ) {
			if ( navUser.getGroupNameEx() == null ) {
				navUser.setGroupNameEx( group);
			}
			if (!usersEnabled.containsKey(userName)) {
				usersEnabled.put(userName, new ArrayList());
			}
			List<NavUserDTO> userActiveList = usersEnabled.get(userName);

			userActiveList.add(navUser);
		}
	}
}
