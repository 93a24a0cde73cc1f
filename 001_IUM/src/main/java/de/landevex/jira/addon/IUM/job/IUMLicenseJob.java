/*
 * Trims the stored shared-license queue sizes so they fit what the instance can grant, and records
 * each trim as a ProcessResult. The queue sizes are kept in DAO as one comma-separated string.
 * doProcessingJob reads that string, caps its first two entries and writes the joined string back.
 * Under the free license each entry is capped at 5. Otherwise an entry is capped by the product's
 * seats minus its consuming users and a reserve. The job is a lazily created singleton, and its
 * services are injected onto that shared instance before it runs.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.side.VerifyMessage;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMLicenseJob implements IJob {
	private Logger LOG = LoggerFactory.getLogger(IUMLicenseJob.class);
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The single shared object. The injectService overloads write onto it, so getInstance must
	 * have been called first.
	 */
	private static IUMLicenseJob instance;
	private JobResultRepository jobResultRepository;
	private PocketRepository pocketRepository;
	private HelperTrialProcessing helperTrialProcessing;
	private JiraLicenseManager jiraLicenseManager;
	private ApplicationRoleManager applicationRoleManager;
	private static UserUtil userUtil = ComponentAccessor.getUserUtil();

	public static IUMLicenseJob getInstance() {
		if (instance == null) {
			instance = new IUMLicenseJob();
		}
		return instance;

	}

	/**
	 * This method have been used for injecting not constructer injection for single object
	 */
	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository, JobResultRepository jobResultRepository) {
		// These fields are set on the static instance, not on this, so the services always reach
		// the singleton whichever object the call is made on.
		instance.helperTrialProcessing = helperTrialProcessing;
		instance.pocketRepository = pocketRepository;
		instance.jobResultRepository = jobResultRepository;
	}


	@Override
	public void injectService(JiraLicenseManager jiraLicenseManager) {
		// This setter writes to this, unlike the other two; through getInstance both are the same
		// object.
		this.jiraLicenseManager = jiraLicenseManager;
	}

	@Override
	public void injectService(ApplicationRoleManager applicationRoleManager) {
		this.instance.applicationRoleManager = applicationRoleManager;
	}

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMLicenseJob Process #[" + SDF.format(new Date()) + "] ");
		}
		List<ProcessResult> processResultList = new ArrayList<>();

		// Decided once per run, this selects both the reserve below and which capping branch runs.
		boolean isFreeVersion =  (ConditionEvaluatorImpl.computeLicenseStatus() ==VerifyMessage.LicenseStatus.LICENSE_STATUS_FREE);
		// number of seats kept free when adjusting the shared license
		int reservedLicense = isFreeVersion ? 1 : 3;
		String group = DAO.getIUMGroups();
		// With no configured groups nothing is capped, the stored queue sizes are left untouched
		// and an empty list is returned.
		if (StringUtils.isEmpty(group)) {
			return processResultList;
		}
		String[] enableGroupNames = group.split(",");
		// Entry 0 is paired with ApplicationKeys.SOFTWARE and the first group, entry 1 with
		// SERVICE_DESK and the second group. String.split drops trailing empty entries, so the
		// array can be shorter than two, hence the length checks.
		String[] iumQueueSize = DAO.getQueueSize().split(",");
		 // 5 is the hardcoded number license for users under free version.
		if (isFreeVersion) {
			if(iumQueueSize.length>0) {
				//process the Jira core license
				int licenseFromQueues = ParseUtil.safeParseInt(iumQueueSize[0], 0);

				// Example: a stored value of 8,3 records a reduction of 3, leaves the second entry
				// alone and writes back 5,3. An entry that does not parse counts as 0, so it is
				// never capped and is written back unchanged.
				if (licenseFromQueues>5) {
					int reducedSharedLicense = licenseFromQueues-5;
					processResultList.add(new ProcessResult("LicenseJob",String.format("The shared license were reduced by %d", reducedSharedLicense),reducedSharedLicense));
					int countQueue =  ParseUtil.safeParseInt(iumQueueSize[0], 0);
					if (countQueue > 5) {
						countQueue = 5;
					}
					iumQueueSize[0]  = String.valueOf(countQueue);
				}
			}
			if(iumQueueSize.length>1) {
				//process the JSM license
				int licenseFromQueues = ParseUtil.safeParseInt(iumQueueSize[1], 0);
				if (licenseFromQueues>5) {
					int reducedSharedLicense = licenseFromQueues-5;
					processResultList.add(new ProcessResult("LicenseJob",String.format("The shared license were reduced by %d", reducedSharedLicense),reducedSharedLicense));
					int countQueue =  ParseUtil.safeParseInt(iumQueueSize[1], 0);
					if (countQueue > 5) {
						countQueue = 5;
					}
					iumQueueSize[1]  = String.valueOf(countQueue);
				}
			}
			// The joined string is stored even when no entry changed.
			DAO.updateQueueSize(String.join(",",iumQueueSize));

		} else {
			//collect the users consuming licenses
			int licenseConsumingSoftwareUsers = getUsersWithJiraAccess((enableGroupNames.length>0)?enableGroupNames[0]:"").size();
			int licenseConsumingSDeskUsers = getUsersWithSDeskAccess((enableGroupNames.length>1)?enableGroupNames[1]:"").size();
			//Collect the free license in each jira products
			int softwareSeats = helperTrialProcessing.getSeats(ApplicationKeys.SOFTWARE);
			int sDeskSeats = helperTrialProcessing.getSeats(ApplicationKeys.SERVICE_DESK);
			// Process the core
			if(iumQueueSize.length>0) {
				int licenseFromQueues = ParseUtil.safeParseInt(iumQueueSize[0], 0);
				// A product reporting 0 seats, or a queue of 0, is never capped. Example: 50 seats,
				// 40 consuming users, 3 reserved and a queue of 10 give 53 > 50. That records a
				// reduction of 3 and sets the queue to 50 - 40 - 3 = 7. The queue goes no lower
				// than 0, and the reduction is no more than the queue had.
				if (softwareSeats>0 && licenseFromQueues>0 && (licenseFromQueues+licenseConsumingSoftwareUsers+reservedLicense>softwareSeats)) {
					int reducedSharedLicense = Math.min(licenseFromQueues, licenseFromQueues+licenseConsumingSoftwareUsers+reservedLicense-softwareSeats);
					processResultList.add(new ProcessResult("LicenseJob",String.format("Jira shared license reduced by %d", reducedSharedLicense),reducedSharedLicense));
					iumQueueSize[0] = String.valueOf(licenseFromQueues-reducedSharedLicense);
				}
			}
			if(iumQueueSize.length>1) {
				int licenseFromQueues = ParseUtil.safeParseInt(iumQueueSize[1], 0);
				// Same rule as for entry 0, but using the service desk seats, its consuming users
				// and the second entry.
				if (sDeskSeats>0 && licenseFromQueues>0 && (licenseFromQueues+licenseConsumingSDeskUsers +reservedLicense>sDeskSeats)) {
					int reducedSharedLicense = Math.min(licenseFromQueues, licenseFromQueues+licenseConsumingSDeskUsers+reservedLicense-sDeskSeats);
					processResultList.add(new ProcessResult("LicenseJob",String.format("JSM shared license reduced by %d", reducedSharedLicense),reducedSharedLicense));
					iumQueueSize[1] = String.valueOf(licenseFromQueues-reducedSharedLicense);
				}
			}
			DAO.updateQueueSize(String.join(",",iumQueueSize));
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMLicenseJob Processed #[" + SDF.format(new Date()) + "] ");
		}
		return processResultList;
	}

	 /**
	  * Adds up every queue entry, counting unparseable ones as 0, so 1,2,x gives 3.
	  */
	 private int getLicenseFromQueues() {
		 int licenseFromQueues = 0;
	     String[] iumQueueSize = DAO.getQueueSize().split(",");
		 for(int i=0;i< iumQueueSize.length;i++) {
			 licenseFromQueues+=ParseUtil.safeParseInt(iumQueueSize[i], 0);
		 }
		 return licenseFromQueues;
	}
	/**
	 * Spreads a decrease of cnt across the entries in order. An entry larger than the remaining
	 * cnt absorbs all of it and the walk stops. A smaller entry is set to 1 and takes off its
	 * value minus 1. Example: 3,10 with cnt 5 gives 1,7: the 3 becomes 1 leaving cnt 3, then 10
	 * becomes 7. An entry of 0 becomes 1 and adds 1 to cnt. The result is true only when the whole
	 * decrease was absorbed.
	 */
	private boolean decrementLicenseFromQueues(int cnt) {
		 int licenseFromQueues = 0;
	     String[] iumQueueSize = DAO.getQueueSize().split(",");
		 for(int i=0;i< iumQueueSize.length;i++) {
			 int countQueue = ParseUtil.safeParseInt(iumQueueSize[i], 0);
			 if (countQueue > cnt){
				 iumQueueSize[i] = String.valueOf(countQueue-cnt);
				 cnt=0;
				 break;
			 }else {
				 iumQueueSize[i] = String.valueOf(1);
				 cnt=cnt-countQueue+1;
			 }

		 }
		 DAO.updateQueueSize(String.join(",",iumQueueSize));
		 return (cnt==0)?true:false;
	}
	/**
	 * Passes the group to helperTrialProcessing together with the software application key; the
	 * service desk variant below does the same with its own key.
	 */
	public Set<ApplicationUser> getUsersWithJiraAccess(String iumEnableGroup) {
		return helperTrialProcessing.getUsersWithGenericAccessExceptGroup(ApplicationKeys.SOFTWARE, iumEnableGroup);
	}
	public Set<ApplicationUser> getUsersWithSDeskAccess(String iumEnableSDGroup) {
		return helperTrialProcessing.getUsersWithGenericAccessExceptGroup(ApplicationKeys.SERVICE_DESK, iumEnableSDGroup);
	}
}
