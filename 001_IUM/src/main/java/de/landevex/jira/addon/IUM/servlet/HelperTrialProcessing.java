/*
 * Enforces member limits on groups configured as comma-separated lists in DAO: source groups,
 * disabled groups and queue sizes, matched by position. The adjust methods trim group pairs
 * through doProcessPair and collect one ProcessResult per pair. infoStatus4ExceedVersion only
 * counts members against the side license. The mark* methods turn results or counts into active,
 * admin-only IUMAlertDTO records saved through the repository. The exceedLimit* methods predict
 * whether copying users into a group would push it past five members, and the static getMessage*
 * helpers format localized texts with the fixed limit 5.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.job.ProcessResult;
import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.model.FreeProcessing;
import de.landevex.jira.addon.IUM.model.FreeProcessingFactory;
import de.landevex.jira.addon.IUM.model.IUMAlertDTO;
import de.landevex.jira.addon.IUM.model.TrialProcessing;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.utils.Constants;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import io.atlassian.fugue.Option;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HelperTrialProcessing {
	private static final Logger LOG = LoggerFactory.getLogger(HelperTrialProcessing.class);
	/**
	 * Shared formatter used only to timestamp the debug line in doProcessPair.
	 */
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@ComponentImport
	private final GroupManager groupManager;
	@ComponentImport
	private final ApplicationRoleManager applicationRoleManager;
	@ComponentImport
	private final JiraLicenseManager jiraLicenseManager;
	/**
	 * Resolved once when the class loads and kept static, because the static message builders
	 * below need the logged-in user to look up a locale.
	 */
	private static JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);

	/**
	 * Every mark* method that returns an alert saves it here before returning it.
	 */
	private final IUMAlertRepository alertRepository;
	/**
	 * Static helper used for every group removal in doProcessPair and to gather users by group
	 * name in getUsersWithGenericAccessExceptGroup.
	 */
	private static UserUtil userUtil = ComponentAccessor.getUserUtil();
	
    @Inject
    public HelperTrialProcessing( final GroupManager groupManager, 
    							  final ApplicationRoleManager applicationRoleManager, 
    							  final JiraLicenseManager jiraLicenseManager,
    							  final IUMAlertRepository alertRepository) {
    	this.groupManager = groupManager;
    	this.applicationRoleManager = applicationRoleManager;
    	this.jiraLicenseManager = jiraLicenseManager;
    	this.alertRepository = alertRepository;
    }
	
	/**
	 * Returns the seat count for one application key, or 0 when no license exists for it. Keys are
	 * compared with ==, so a key matches only when it is the same object as the ApplicationKeys
	 * constant.
	 */
	public int getSeats(ApplicationKey applicationKey) {
		
		Option<LicenseDetails> optLicenseDetails = jiraLicenseManager.getLicense(applicationKey);
		int licenseCount = 0;

		if (!optLicenseDetails.isEmpty()) {
			LicenseDetails licenseDetails = optLicenseDetails.get();
			
			// For unlimited licenses SOFTWARE gets SOFTWARE_SEATS, and every other key, CORE
			// included, gets SERVICE_SEATS.
			if (licenseDetails.getJiraLicense().isUnlimitedNumberOfUsers()) {
				
				if (applicationKey == ApplicationKeys.SOFTWARE) {
					licenseCount = Constants.SOFTWARE_SEATS;
				} else {
					licenseCount = Constants.SERVICE_SEATS;
				}
						
			} else {
				
				if (applicationKey == ApplicationKeys.SOFTWARE) {
					
					// The overall license maximum wins when it is positive. Only otherwise is the
					// per-application limit for SOFTWARE used.
					if (licenseDetails.getJiraLicense().getMaximumNumberOfUsers() > 0) {
						licenseCount = licenseDetails.getJiraLicense().getMaximumNumberOfUsers();
					} else { 
						licenseCount = licenseDetails.getLicensedApplications().getUserLimit(ApplicationKeys.SOFTWARE);
						// getUserLimit = -1 means unlimited.
						if (licenseCount == -1) licenseCount = Constants.SOFTWARE_SEATS; 
					}

				}
				
				// These are separate ifs, not else-ifs, but at most one matches. Any other key
				// keeps licenseCount 0.
				if (applicationKey == ApplicationKeys.SERVICE_DESK) {
					licenseCount = licenseDetails.getLicensedApplications().getUserLimit(ApplicationKeys.SERVICE_DESK);
					if (licenseCount == -1) licenseCount = Constants.SERVICE_SEATS; 
				}
				
				// Unlike the two branches above, a -1 (unlimited) CORE limit is not replaced, so
				// -1 can be returned here.
				if (applicationKey == ApplicationKeys.CORE) {
					licenseCount = licenseDetails.getLicensedApplications().getUserLimit(ApplicationKeys.CORE);
				}
						
			}
		}

		return licenseCount;
	}
			
	/**
	 * Trims up to three group pairs to five members each and caps their queue sizes at 5. Returns
	 * one ProcessResult per processed position, or an empty list when no disabled groups are
	 * configured.
	 */
	public List<ProcessResult> adjustStatus4FreeVersion(String username) 
	{
		
		List<ProcessResult> processResultList = new ArrayList<>();
		
        String sourceGroups = DAO.getIUMGroups();
		String targetGroup = DAO.getIUMGroupsDisabled(); 
		String queueSize = DAO.getQueueSize();
		
		// The reserved-license value is written as "1" before the configuration check, so it
		// changes even when nothing else is processed.
		DAO.updateReservedLicense(String.valueOf(1));
		
		// When the disabled-group list is empty, nothing is trimmed and the queue sizes are not
		// rewritten. Source groups and queue sizes are split without a null check here.
		if (!StringUtils.isEmpty(targetGroup)) {
			
			String[] iumGroups = sourceGroups.split(",");
			String[] iumGroupDISs = targetGroup.split(",");
			String[] queueSizes = queueSize.split(",");
			// This local lookup shadows the injected groupManager field for the rest of the block.
			GroupManager groupManager = (GroupManager) ComponentLocator.getComponent(GroupManager.class);
			
			List<String> users = new ArrayList<>();
			if (iumGroups.length > 0 && iumGroupDISs.length > 0) {
				int qSize = ParseUtil.safeParseInt(queueSizes[0], 0);
				int adjustSeats = 0;
				// Queue sizes above 5 are capped and the excess is kept as adjustSeats, e.g. a
				// stored 8 becomes 5 with adjustSeats 3. An unparsable or missing entry counts as 0.
				if (qSize > 5) { 
					adjustSeats = qSize - 5;
					qSize = 5;
					queueSizes[0] = String.valueOf(5);
				}
				
				// The disabled group is passed as the source and the IUM group as the target. The
				// disabled group is cut to 5 members, and each user removed from it also leaves
				// the IUM group. The IUM group is then cut to qSize, so a qSize of 0 empties it.
				ProcessResult processResult = doProcessPair(groupManager, iumGroupDISs[0], iumGroups[0], 5, qSize);
				// adjustSeats records only the capped excess of the queue size, not the number of
				// users removed.
				processResult.setAdjustSeats(adjustSeats);
				processResultList.add(processResult);
				users.addAll(processResult.getUsers());
			}
			
			// Second position, handled like the first. Its queue entry is read only if the list is
			// long enough.
			if (iumGroups.length > 1 && iumGroupDISs.length > 1) {
				int qSize = ParseUtil.safeParseInt(queueSizes.length > 1 ? queueSizes[1] : null, 0);
				int adjustSeats = 0;
				if (qSize > 5) { 
					adjustSeats = qSize - 5;
					qSize = 5;
					queueSizes[1] = String.valueOf(5);
				}

				ProcessResult processResult = doProcessPair(groupManager, iumGroupDISs[1], iumGroups[1], 5, qSize);
				processResult.setAdjustSeats(adjustSeats);
				processResultList.add(processResult);
				users.addAll(processResult.getUsers());
			}
			
			// Third and last position. Group entries beyond the third are never processed.
			if (iumGroups.length > 2 && iumGroupDISs.length > 2) {
				int qSize = ParseUtil.safeParseInt(queueSizes.length > 2 ? queueSizes[2] : null, 0);
				int adjustSeats = 0;
				if (qSize > 5) { 
					adjustSeats = qSize - 5;
					qSize = 5;
					queueSizes[2] = String.valueOf(5);
				}

				ProcessResult processResult = doProcessPair(groupManager, iumGroupDISs[2], iumGroups[2], 5, qSize);
				processResult.setAdjustSeats(adjustSeats);
				processResultList.add(processResult);
				users.addAll(processResult.getUsers());
			}
			
			// Only capped entries were replaced, so "8,3" is stored as "5,3". Entries the code did
			// not touch, including extra ones beyond the group lists, are written back as they
			// were.
			DAO.updateQueueSize(String.join(",", queueSizes));
		}
		
		return processResultList;
	}
	
	/**
	 * Changes no membership. It sums the member counts of all source groups and compares the sum
	 * with the side license's user count. One ProcessResult with the excess is returned when the
	 * license is smaller. Counts are added per group, so a user in two source groups counts twice.
	 * For example, groups of 4 and 7 members against a license of 10 give adjustSeats 1.
	 */
	public List<ProcessResult> infoStatus4ExceedVersion(String username) 
	{
		
		List<ProcessResult> processResultList = new ArrayList<>();
		
        String sourceGroups = DAO.getIUMGroups();
		String targetGroups = DAO.getIUMGroupsDisabled(); 
		String queueSize = DAO.getQueueSize();
		int qSize = 0;
		
		
		// With no disabled groups configured, qSize stays 0 and the license check below runs
		// against that zero.
		if (!StringUtils.isEmpty(targetGroups)) {
			
			String[] iumGroups = sourceGroups.split(",");
			String[] iumGroupDISs = targetGroups.split(",");
			String[] queueSizes = queueSize.split(",");
			GroupManager groupManager = (GroupManager) ComponentLocator.getComponent(GroupManager.class);
			for (String iumGroup: iumGroups) {
				LOG.debug("iumGroup {}", iumGroup);
				qSize += groupManager.getUsersInGroupCount(iumGroup);
			}


		}
		
		int licenseSize = ConditionEvaluatorImpl.getSideLicense().getUsers();
		if (licenseSize < qSize) {
			// The result carries the whole comma-separated lists as its source and target, not a
			// single pair.
			ProcessResult processResult = new ProcessResult("MembershipJob", sourceGroups, targetGroups);
			processResult.setAdjustSeats(qSize - licenseSize);
			processResultList.add(processResult);
		}
		
		
		return processResultList;
	}
	
	/**
	 * Sets the reserved license to 3, then trims each IUM group that has more members than its
	 * queue size. Unlike the free variant, queue sizes are neither capped nor written back, and
	 * there is no three-pair limit.
	 */
	public List<ProcessResult> adjustStatus4NormalVersion(String username) 
	{
		
		List<ProcessResult> processResultList = new ArrayList<>();
		
        String sourceGroups = DAO.getIUMGroups();
		String targetGroup = DAO.getIUMGroupsDisabled(); 
		String queueSize = DAO.getQueueSize();
		
		DAO.updateReservedLicense(String.valueOf(3));
		
		if (!StringUtils.isEmpty(targetGroup)) {
			
			String[] iumGroups = sourceGroups.split(",");
			String[] iumGroupDISs = targetGroup.split(",");
			String[] queueSizes = queueSize.split(",");
			GroupManager groupManager = (GroupManager) ComponentLocator.getComponent(GroupManager.class);
			
			List<String> users = new ArrayList<>();
			// The loop runs over the queue-size entries, so a group position with no queue entry
			// is skipped. An unparsable entry parses as 0 and trims that group completely.
			for(int i = 0; i < queueSizes.length; i++ ) {
				if (iumGroups.length > i && iumGroupDISs.length > i) {
					int qSize = ParseUtil.safeParseInt(queueSizes[i], 0);
					int qGroupUsers = groupManager.getUsersInGroupCount(iumGroups[i]);
					if (qSize < qGroupUsers ) {
						// maxUsers -1 skips phase one, so only the second group passed is trimmed
						// to the queue size. The comparison above uses the member count of that
						// group, e.g. 7 members with queue size 4 gives adjustSeats 3.
						ProcessResult processResult = doProcessPair(groupManager, iumGroupDISs[i], iumGroups[i], -1, qSize);
						processResult.setAdjustSeats(qGroupUsers - qSize);
						processResultList.add(processResult);
						users.addAll(processResult.getUsers());
					}
				}
			}
			
		}
		
		return processResultList;
	}
	
	/**
	 * Works in two phases and returns what the first phase removed. Phase one runs only when
	 * maxUsers is positive, the source group exists and it has more than maxUsers members. It
	 * removes the excess from the source group and also removes each of those users from the
	 * target. Phase two then cuts the target group to maxSlots. Per-user failures are logged and
	 * skipped. Any other exception is logged and the partial result is still returned.
	 */
	private ProcessResult doProcessPair(GroupManager groupManager, String sourceGroup, String targetGroup, Integer maxUsers, Integer maxSlots) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("HelperTrialProcessing process groups = {} -> {}  at [ {} ] ", 
            		new Object[] {sourceGroup, targetGroup, SDF.format(new Date())});
        }

        // The count is taken before the group is resolved, and phase one compares against this
        // snapshot.
        int groupNameCount = groupManager.getUsersInGroupCount(sourceGroup);
        ProcessResult processResult = new ProcessResult("MembershipJob", sourceGroup, targetGroup);
        // Starts at 0 so markMembershipChanges can test for a value above 0 even when no removal
        // happens.
        processResult.setUserRemoved(0L);
      
        try {

        	// Empty names give null groups. A null target group skips phase two entirely.
        	Group sGroup = !StringUtils.isEmpty(sourceGroup) ? groupManager.getGroup(sourceGroup): null;
        	Group tGroup = !StringUtils.isEmpty(targetGroup) ? groupManager.getGroup(targetGroup): null;
                	
        	if (maxUsers > 0 && groupNameCount > maxUsers && sGroup != null) {
        		Collection<ApplicationUser> users = groupManager.getUsersInGroup(sGroup);
				int removeCount = groupNameCount - maxUsers;
				for (ApplicationUser user : users) {
					try {
						userUtil.removeUserFromGroup(sGroup, user); 	
	            		processResult.getUsers().add(user.getName());
						removeCount--;
						processResult.setUserRemoved(processResult.getUserRemoved() + 1);
						// Counters are already updated at this point, so if removal from the
						// target fails, the user is still reported as removed.
						userUtil.removeUserFromGroup(tGroup, user);
						
					} catch (Exception e) {
						LOG.error("Exception while removing user from group [{}]", sourceGroup, e);
					}
					// removeCount drops once the user is out of the first group, so a user who
					// cannot be removed from it is skipped and the next one is tried. If the
					// collection runs out first, fewer than the excess are removed.
					if (removeCount == 0) break;
				}
				maxUsers = 0;
        	}
        	
        	if (tGroup != null) {
        		// The target's members are read after phase one, so users phase one took out are
        		// no longer counted. For example, a target of 6 members that lost 2 in phase one
        		// is trimmed from 4 to maxSlots.
        		Collection<ApplicationUser> users = groupManager.getUsersInGroup(tGroup);
				// A zero or negative value means the target is within its limit, and no one is
				// removed.
				int removeCount = users.size() - maxSlots;
				if (removeCount > 0) {

    				// Which users go depends only on the order the collection returns them in.
    				for (ApplicationUser user : users) {

    					try {
							userUtil.removeUserFromGroup(tGroup, user);
	            		
		            		// Only successful removals count down. Users removed here are not
		            		// added to the result's users or userRemoved.
		            		removeCount--;
    					} catch (Exception e) {
    						LOG.error("Exception while removing user from group [{}]", sourceGroup, e);
    					}

    					if (removeCount == 0)
    						break;
    				}	
				}
        	}
        	
        } catch (Exception e) {
            LOG.error("Exception while removing user from group [{}]", sourceGroup, e);
        }
		return processResult;
	}

    /**
     * Collects every user in the application role's groups except the filter group, which is
     * matched case-insensitively. A user who is in the filter group and also in another role group
     * is still returned. A null filterGroup filters nothing, because equalsIgnoreCase(null) is
     * false. An undefined role gives the empty set.
     */
    public Set<ApplicationUser> getUsersWithGenericAccessExceptGroup(ApplicationKey applicationKey, String filterGroup) {

    	  // - Obtain all users of the app    
        Option<ApplicationRole> applicationRole = applicationRoleManager.getRole(applicationKey);
        // - Leave out the filter group
        if (applicationRole.isEmpty() || !applicationRole.isDefined() || applicationRole.get() == null) return Collections.EMPTY_SET;
        List<String> groups = applicationRole.get().getGroups()
        				.stream().map(Group::getName)
        				.filter(name -> !name.equalsIgnoreCase(filterGroup))
        				.collect(Collectors.toList());
        Set<ApplicationUser> users = userUtil.getAllUsersInGroupNamesUnsorted(groups);
        return users;
    }

	/**
	 * Null alert types fall back to ALERT_NONE, here and in every mark* method below. The message
	 * comes from the sync text with the group name.
	 */
	public IUMAlertDTO markSyncProcessingError(AlertType alertType, String userName, String targetGroup, int size) {
		IUMAlertDTO alertDTO = new IUMAlertDTO();
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setUserName(userName);
		alertDTO.setType(alertType != null ? alertType.getValue() :AlertType.ALERT_NONE.getValue());
		alertDTO.setMessage(HelperTrialProcessing.getMessageForSyncAlerts(targetGroup, size)); 
		alertRepository.save(alertDTO);
		return alertDTO;
	}	
	
	/**
	 * Saves an alert whose text reports the adjusted users and seats for one group. It uses the
	 * four-argument membership message.
	 */
	public IUMAlertDTO markMembershipChanges(AlertType alertType, String userName, String targetGroup, int adjustUsers, int adjustSeats) {
		IUMAlertDTO alertDTO = new IUMAlertDTO();
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setUserName(userName);
		alertDTO.setType(alertType != null ? alertType.getValue() : AlertType.ALERT_NONE.getValue());
		alertDTO.setMessage(HelperTrialProcessing.getMessageForMembershipAlerts(targetGroup, adjustUsers, adjustSeats)); 
		alertRepository.save(alertDTO);
		return alertDTO;
	}	

	/**
	 * Builds one line for each result that removed at least one user, choosing the free or normal
	 * text by isFreeVersion. When no result removed anyone, it returns null and saves nothing. The
	 * lines are joined with "<br/> " and wrapped in the matching outer text with limit 5. For
	 * example, results that removed 2 and 0 users produce a single line.
	 */
	public IUMAlertDTO markMembershipChanges(AlertType alertType, String userName, boolean isFreeVersion, List<ProcessResult> processResultList) {
		IUMAlertDTO alertDTO = new IUMAlertDTO();
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setUserName(userName);
		alertDTO.setType(alertType != null ? alertType.getValue() : AlertType.ALERT_NONE.getValue());
		List<String> processResultMessage = new ArrayList<String>();
		for (ProcessResult processResult: processResultList) {
			if (processResult.getUserRemoved() > 0) processResultMessage.add(
						String.format(i18nHelper.getText(isFreeVersion ? "de.landevex.apps.jira.IUM.removed.free.group.body" :"de.landevex.apps.jira.IUM.removed.normal.group.body"), 
									  processResult.getUserRemoved(), processResult.getSourceGroups())
				);
		}
		if (processResultMessage.isEmpty()) return null;
		
		alertDTO.setMessage(
			String.format(i18nHelper.getText(isFreeVersion ? "de.landevex.apps.jira.IUM.removed.free.group.ex" :"de.landevex.apps.jira.IUM.removed.normal.group.ex"), 
			5, String.join("<br/> ", processResultMessage)
		));
		alertRepository.save(alertDTO);
		return alertDTO;
	}

	/**
	 * Only the first result with positive adjustSeats produces an alert. Its excess and
	 * licenseSize fill the message, and later results are ignored. Returns null, saving nothing,
	 * when no result has an excess.
	 */
	public IUMAlertDTO markMembershipWarn(AlertType alertType, int licenseSize, String userName, List<ProcessResult> processResultList) {
		boolean isExceedVersion = true;
		IUMAlertDTO alertDTO = new IUMAlertDTO();
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setUserName(userName);
		alertDTO.setType(alertType != null ? alertType.getValue() : AlertType.ALERT_NONE.getValue());
		List<String> processResultMessage = new ArrayList<String>();
		for (ProcessResult processResult: processResultList) {
			if (processResult.getAdjustSeats() > 0) {
				alertDTO.setMessage(
						String.format(i18nHelper.getText("de.landevex.apps.jira.IUM.removed.exceed.group.ex"), 
								processResult.getAdjustSeats(), licenseSize 
						));
				alertRepository.save(alertDTO);
				return alertDTO;
			}
		}
		return null;
	}
	

	/**
	 * Always saves an alert with the queue text, formatted with the limit 5 alone.
	 */
	public IUMAlertDTO markGroupSizeAdjust(AlertType alertType, String userName, boolean isFreeVersion) {
		IUMAlertDTO alertDTO = new IUMAlertDTO();
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setUserName(userName);
		alertDTO.setType(alertType != null ? alertType.getValue() : AlertType.ALERT_NONE.getValue());
		alertDTO.setMessage(String.format(i18nHelper.getText("de.landevex.apps.jira.IUM.removed.free.queue"), 5));
		alertRepository.save(alertDTO);
		return alertDTO;
	}	

	/**
	 * The sign of days picks the text: positive uses the will-expire text, negative the
	 * was-expired text and zero the expires-today text. No user name is set on this alert.
	 */
	public IUMAlertDTO markLicenseExpireError(AlertType alertType, long days) {
		IUMAlertDTO alertDTO = new IUMAlertDTO();
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setType(alertType != null ? alertType.getValue() : AlertType.ALERT_NONE.getValue());
		if (days > 0) {
			
			alertDTO.setMessage(HelperTrialProcessing.getMessageForLicenseWillExpireAlerts(days)); 
		} else if (days < 0){
			alertDTO.setMessage(HelperTrialProcessing.getMessageForLicenseWasExpiredAlerts(days)); 
		} else {
			alertDTO.setMessage(HelperTrialProcessing.getMessageForLicenseTodayExpiredAlerts(days)); 
		}
		alertRepository.save(alertDTO);
		return alertDTO;
	}	

	/**
	 * Uses the two-argument membership message, which takes its locale from the authentication
	 * context.
	 */
	public IUMAlertDTO markMembershipProcessingError(AlertType alertType, String userName, String targetGroup, int size) {
		IUMAlertDTO alertDTO = new IUMAlertDTO();
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setUserName(userName);
		alertDTO.setType(alertType != null ? alertType.getValue() : AlertType.ALERT_NONE.getValue());
		alertDTO.setMessage(HelperTrialProcessing.getMessageForMembershipAlerts(targetGroup, size)); 
		alertRepository.save(alertDTO);
		return alertDTO;
	}	

	/**
	 * Leaves the TrialProcessing as constructed unless it is a trial and toGroup exactly matches
	 * an entry of the disabled-group list. If so, it warns when the current members plus len
	 * exceed 5. For example, 3 members plus 4 copied gives exceed 2. Users already in the group
	 * are not deduplicated here.
	 */
	public TrialProcessing exceedLimitByCopyUsers2DisabledGroups(String toGroup, int len) {
		TrialProcessing trialProcessing = new TrialProcessing(ConditionEvaluatorImpl.isFreeVersion());
		if (!trialProcessing.isTrial()) return trialProcessing;
		
		String[] groupsDisabled = DAO.getIUMGroupsDisabled().split(",");
		if (!checkArray(groupsDisabled, toGroup)) return trialProcessing;
		trialProcessing.setDisableGroup(toGroup);
		trialProcessing.setCountDisableGroup(this.groupManager.getUsersInGroupCount(toGroup));
		if (trialProcessing.getCountDisableGroup() + len > 5) {
				trialProcessing.setWarning(true);
				trialProcessing.setCountUsers(len);
				trialProcessing.setExceed(trialProcessing.getCountDisableGroup() + len - 5);
				return trialProcessing;
		}

		return trialProcessing;
	}
    
	public TrialProcessing exceedLimitByCopyUsers2Group(String targetGroup, int len) {
		TrialProcessing trialProcessing = new TrialProcessing(ConditionEvaluatorImpl.isFreeVersion());
		// With nothing to copy, it returns before any group lookup.
		if (len == 0) return trialProcessing;
		if (!trialProcessing.isTrial()) return trialProcessing;
		
		// No disabled-group check here: any target group is measured against the five-member
		// limit, with the same arithmetic as above.
		trialProcessing.setDisableGroup(targetGroup);
		trialProcessing.setCountDisableGroup(this.groupManager.getUsersInGroupCount(targetGroup));
		if (trialProcessing.getCountDisableGroup() + len > 5) {
				trialProcessing.setWarning(true);
				trialProcessing.setCountUsers(len);
				trialProcessing.setExceed(trialProcessing.getCountDisableGroup() + len - 5);
				return trialProcessing;
		}

		return trialProcessing;
	}

    /**
     * Free-processing counterpart with deduplication. A cheap sum test runs first. Only when it
     * exceeds 5 are the current member names and the selected names merged into a set, and the
     * warning is raised only if that set is still above 5. For example, 4 members plus 3 selected,
     * 2 of whom are already members, passes the sum test (7) but gives a set of 5, so no warning.
     */
    public FreeProcessing exceedLimitByCopyUsers2TargetGroup(String toGroup, String[] selectedUsers) {
    	FreeProcessing freeProcessing = FreeProcessingFactory.createFreeProcessing();
    	// A non-free result is returned exactly as the factory made it, with its warning flag
    	// untouched.
    	if (!freeProcessing.isFree()) return freeProcessing;
    	
        String[] groupsDisabled = DAO.getIUMGroupsDisabled().split(",");
        if (!checkArray(groupsDisabled,  toGroup)) {
        	freeProcessing.setWarning(false);
        	return freeProcessing;
        }
        freeProcessing.setDisableGroup(toGroup);
        freeProcessing.setCountDisableGroup(groupManager.getUsersInGroupCount(toGroup));
        if (freeProcessing.getCountDisableGroup() + selectedUsers.length > 5) {
            Set<String> users = new HashSet<>();
        	users.addAll(groupManager.getUserNamesInGroup(toGroup));
        	users.addAll(Arrays.asList(selectedUsers));
        	
        	if (users.size() > 5) {
        		freeProcessing.setWarning(true);
        		freeProcessing.setCountUsers(selectedUsers.length);
        		freeProcessing.setExceed(users.size() - 5);
        		return freeProcessing;
        	}
        }
        freeProcessing.setWarning(false);
        return freeProcessing;
	}
    
	/**
	 * Always saves an alert with the seats text, formatted with the limit 5 alone.
	 */
	public IUMAlertDTO markGroupQueueSizeAdjust(AlertType alertType, String userName) {
		IUMAlertDTO alertDTO = new IUMAlertDTO();
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
		alertDTO.setActive(true);
		alertDTO.setAdmin(true);
		alertDTO.setUser(false);
		alertDTO.setUserName(userName);
		alertDTO.setType(alertType != null ? alertType.getValue() : AlertType.ALERT_NONE.getValue());
		alertDTO.setMessage(String.format(i18nHelper.getText("de.landevex.apps.jira.IUM.removed.free.seats"), 5)); 
		alertRepository.save(alertDTO);
		return alertDTO;
	}	
    
	/**
	 * Converts the set to an array and delegates, so the selected names are already unique.
	 */
	public FreeProcessing exceedLimitByCopyUsers2TargetGroup(String targetGroup, Set<String> selectedUsers) {
		return exceedLimitByCopyUsers2TargetGroup(targetGroup, selectedUsers.toArray(new String[selectedUsers.size()]));
	}
	
	/**
	 * Returns null when there is no warning. Otherwise it fills the exceed text with the user
	 * count, the group, the limit 5 and the excess. The locale looked up here only feeds the debug
	 * log; the text comes from the I18nHelper component.
	 */
	public static String getMessageForManagementOperation(FreeProcessing freeProcessing) {

		LocaleManager lManager = ComponentLocator.getComponent(LocaleManager.class);
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
	    Locale locale = lManager.getLocaleFor(jiraAuthenticationContext.getLoggedInUser());        
		if (LOG.isDebugEnabled()) {
    	 LOG.debug("Locale=" + locale.getLanguage() + "default="+ Locale.getDefault().getLanguage());
    	 LOG.debug("de.landevex.apps.jira.IUM.exceed.license= " + i18nHelper.getText("de.landevex.apps.jira.IUM.exceed.license"));
		}
    	 
        return  freeProcessing.isWarning() ? String.format(i18nHelper.getText("de.landevex.apps.jira.IUM.exceed.license"), 
        		freeProcessing.getCountUsers(), freeProcessing.getDisableGroup(), 5, freeProcessing.getExceed()) : null;
    }
	
	/**
	 * Argument order for the text is limit 5, users, group, then seats.
	 */
	public static String getMessageForMembershipAlerts(String targetGroup, int adjustUsers, int adjustSeats) {

		LocaleManager lManager = ComponentLocator.getComponent(LocaleManager.class);
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
	    Locale locale = lManager.getLocaleFor(jiraAuthenticationContext.getLoggedInUser());        
		if (LOG.isDebugEnabled()) {
    	 LOG.debug("Locale=" + locale.getLanguage() + "default="+ Locale.getDefault().getLanguage());
    	 LOG.debug("de.landevex.apps.jira.IUM.removed.free.group= " + i18nHelper.getText("de.landevex.apps.jira.IUM.removed.free.group"));
		}
    	 
        return  String.format(i18nHelper.getText("de.landevex.apps.jira.IUM.removed.free.group"), 5, adjustUsers, targetGroup, adjustSeats);
    }
	
	/**
	 * Uses the same queue text as markGroupSizeAdjust, but here passes limit 5, users, group and
	 * seats.
	 */
	public static String getMessageForGroupSizeAlerts(String targetGroup, int adjustUsers, int adjustSeats) {

		LocaleManager lManager = ComponentLocator.getComponent(LocaleManager.class);
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
	    Locale locale = lManager.getLocaleFor(jiraAuthenticationContext.getLoggedInUser());        
		if (LOG.isDebugEnabled()) {
    	 LOG.debug("Locale=" + locale.getLanguage() + "default="+ Locale.getDefault().getLanguage());
    	 LOG.debug("de.landevex.apps.jira.IUM.removed.free.queue= " + i18nHelper.getText("de.landevex.apps.jira.IUM.removed.free.queue"));
		}
    	 
        return  String.format(i18nHelper.getText("de.landevex.apps.jira.IUM.removed.free.queue"), 5, adjustUsers, targetGroup, adjustSeats);
    }
		
	/**
	 * Argument order for the text is limit 5, then seats.
	 */
	public static String getMessageForQueueSizeAlerts(int adjustSeats) {

		LocaleManager lManager = ComponentLocator.getComponent(LocaleManager.class);
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
	    Locale locale = lManager.getLocaleFor(jiraAuthenticationContext.getLoggedInUser());        
		if (LOG.isDebugEnabled()) {
    	 LOG.debug("Locale=" + locale.getLanguage() + "default="+ Locale.getDefault().getLanguage());
    	 LOG.debug("de.landevex.apps.jira.IUM.removed.free.seats= " + i18nHelper.getText("de.landevex.apps.jira.IUM.removed.free.seats"));
		}
    	 
        return  String.format(i18nHelper.getText("de.landevex.apps.jira.IUM.removed.free.seats"), 5, adjustSeats);
    }
	
	/**
	 * Argument order for the text is limit 5, then the group name.
	 */
	public static String getMessageForSyncAlerts(String targetGroup, int len) {

		LocaleManager lManager = ComponentLocator.getComponent(LocaleManager.class);
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
	    Locale locale = lManager.getLocaleFor(jiraAuthenticationContext.getLoggedInUser());        
		if (LOG.isDebugEnabled()) {
    	 LOG.debug("Locale=" + locale.getLanguage() + "default="+ Locale.getDefault().getLanguage());
    	 LOG.debug("de.landevex.apps.jira.IUM.copy.group= " + i18nHelper.getText("de.landevex.apps.jira.IUM.copy.group"));
		}
    	 
        return  String.format(i18nHelper.getText("de.landevex.apps.jira.IUM.copy.group"), 5, targetGroup);
    }
	
	/**
	 * The text is returned as stored, without String.format.
	 */
	public static String getMessageForLicenseTodayExpiredAlerts(long days) {

		LocaleManager lManager = ComponentLocator.getComponent(LocaleManager.class);
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
	    Locale locale = lManager.getLocaleFor(jiraAuthenticationContext.getLoggedInUser());        
		if (LOG.isDebugEnabled()) {
    	 LOG.debug("Locale=" + locale.getLanguage() + "default="+ Locale.getDefault().getLanguage());
    	 LOG.debug("de.landevex.apps.jira.IUM.expire.today.license.html= " + i18nHelper.getText("de.landevex.apps.jira.IUM.expire.today.license.html"));
		}
    	 
        return  i18nHelper.getText("de.landevex.apps.jira.IUM.expire.today.license.html");
    }
	
	/**
	 * The number of days left is the only format argument.
	 */
	public static String getMessageForLicenseWillExpireAlerts(long days) {

		LocaleManager lManager = ComponentLocator.getComponent(LocaleManager.class);
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
	    Locale locale = lManager.getLocaleFor(jiraAuthenticationContext.getLoggedInUser());        
		if (LOG.isDebugEnabled()) {
    	 LOG.debug("Locale=" + locale.getLanguage() + "default="+ Locale.getDefault().getLanguage());
    	 LOG.debug("de.landevex.apps.jira.IUM.expire.will.license.html= " + i18nHelper.getText("de.landevex.apps.jira.IUM.expire.will.license.html"));
		}
    	 
        return  String.format(i18nHelper.getText("de.landevex.apps.jira.IUM.expire.will.license.html"), days);
    }	
	
	public static String getMessageForLicenseWasExpiredAlerts(long days) {

		LocaleManager lManager = ComponentLocator.getComponent(LocaleManager.class);
		I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
	    Locale locale = lManager.getLocaleFor(jiraAuthenticationContext.getLoggedInUser());        
		if (LOG.isDebugEnabled()) {
    	 LOG.debug("Locale=" + locale.getLanguage() + "default="+ Locale.getDefault().getLanguage());
    	 LOG.debug("de.landevex.apps.jira.IUM.expire.was.license.html= " + i18nHelper.getText("de.landevex.apps.jira.IUM.expire.was.license.html"));
		}
    	 
        // Negates days so an expiry in the past shows as a positive count, e.g. -3 becomes 3.
        return  String.format(i18nHelper.getText("de.landevex.apps.jira.IUM.expire.was.license.html"), -1L*days);
    }
			
	/*
	 * The following method is to get message to display on jira UI
	 * 
	 */
    public static String getMessageForManagementOperation(TrialProcessing trialProcessing) {

		// Unlike the FreeProcessing overload, this overload builds an I18nHelper for the
		// authentication context's locale.
		Locale locale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
		I18nHelper i18Helper = ComponentAccessor.getI18nHelperFactory().getInstance(locale);
		if (LOG.isDebugEnabled()) {
    	 LOG.debug("Locale=" + locale.getLanguage() + "default="+ Locale.getDefault().getLanguage());
    	 LOG.debug("de.landevex.apps.jira.IUM.exceed.license= " + i18Helper.getText("de.landevex.apps.jira.IUM.exceed.license"));
		}
    	 
        return  trialProcessing.isWarning() ? String.format(i18Helper.getText("de.landevex.apps.jira.IUM.exceed.license"), 
        		trialProcessing.getCountUsers(), trialProcessing.getDisableGroup(), 5, trialProcessing.getExceed()) : null;
    }	
    
	/**
	 * Formats the removed-group text with limit 5, the count and the group, using the
	 * context-locale helper.
	 */
	public static String getMessageForMembershipAlerts(String targetGroup, int len) {

		Locale locale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
		I18nHelper i18Helper = ComponentAccessor.getI18nHelperFactory().getInstance(locale);
		if (LOG.isDebugEnabled()) {
    	 LOG.debug("Locale=" + locale.getLanguage() + "default="+ Locale.getDefault().getLanguage());
    	 LOG.debug("de.landevex.apps.jira.IUM.removed.group= " +  i18Helper.getText("de.landevex.apps.jira.IUM.removed.group"));
		}
    	 
        return  String.format(i18Helper.getText("de.landevex.apps.jira.IUM.removed.group"), 5, len, targetGroup);
    }	
    
    
    /**
     * query ApplicationRole by ApplicationKey
     * @param applicationRoleManager
     * @param applicationKey
     * @return ApplicationRole
     */
	public static ApplicationRole getApplicationRole(ApplicationRoleManager applicationRoleManager,
			ApplicationKey applicationKey) {

		// Null inputs give null rather than an exception.
		if (applicationRoleManager == null || applicationKey == null) return null;
        // Scans every role and matches keys with equals, not by reference as getSeats does. The
        // first match is returned, or null if there is none.
        List<ApplicationRole> applicationRoleList = applicationRoleManager.getRoles().stream().filter(applicationRole -> {
            return applicationRole.getKey().equals(applicationKey);
        }).collect(Collectors.toList());

        return applicationRoleList.size() > 0 ? applicationRoleList.get(0) : null;
	}

    /**
     * Exact, case-sensitive match with no trimming, so in a list stored as "a, b" the entry " b"
     * does not match "b". A null target always gives false.
     */
    private static boolean checkArray(String[] arr, String targetValue) {
        for(String s: arr){
            if(s.equals(targetValue))
                return true;
        }
        return false;
    }

}
