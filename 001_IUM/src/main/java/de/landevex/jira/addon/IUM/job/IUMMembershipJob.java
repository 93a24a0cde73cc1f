/*
 * Runs the membership step of the job cycle, choosing a HelperTrialProcessing routine by the
 * current license status and returning its ProcessResult list. Under the free license it adjusts
 * memberships, records the changes and emits an analytics event for each seat reduction or user
 * removal. When the license is exceeded it only gathers information and records a warning with the
 * licensed user count. Any other status gets the normal adjustment. Like the license job, it is a
 * lazily created singleton with injected services.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.exception.RemoveException;

import de.landevex.jira.addon.IUM.analytical.CounterActionEventType;
import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.PublisherHelper;
import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.side.VerifyMessage;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMMembershipJob  implements IJob {
	private Logger LOG = LoggerFactory.getLogger(IUMMembershipJob.class);
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static IUMMembershipJob instance;
	private PocketRepository pocketRepository;
	private JobResultRepository jobResultRepository;
	private IUMAlertRepository alertRepository;
	private HelperTrialProcessing helperTrialProcessing;


	/**
	 * The private constructor leaves getInstance as the only way to get an object.
	 */
	private IUMMembershipJob() {
		// do nothing here
	}

	public static IUMMembershipJob getInstance() {
		if (instance == null) {
			instance = new IUMMembershipJob();
		}
		return instance;
	}

	/**
	 * This method have been used for injecting not constructer injection for single object
	 */
	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing,PocketRepository pocketRepository, JobResultRepository jobResultRepository) {
		// This writes to the static instance, so getInstance must have run first.
		instance.helperTrialProcessing = helperTrialProcessing;
		instance.pocketRepository = pocketRepository;
		instance.jobResultRepository = jobResultRepository;
	}

	@Override
	public void injectService(IUMAlertRepository alertRepository){
		instance.alertRepository = alertRepository;
	}
	int syncUsers = 0;

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) throws RemoveException {
		List<ProcessResult> processResultList = new ArrayList<>();
		if ( LOG.isDebugEnabled() ){
			LOG.debug("IUMMembershipJob Process #[" + SDF.format(new Date()) + "] ");
		}

		String sourceGroups = DAO.getIUMGroups();
		String targetGroup = DAO.getIUMGroupsDisabled();
		DAO.getQueueSize();

		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMMembershipJob check groups ={} <=> {} at [ {} ] ", sourceGroups, targetGroup, SDF.format(new Date()));
		}

		// Without a configured disabled group no branch runs and the empty list is returned.
		if (!StringUtils.isEmpty(targetGroup)) {
			VerifyMessage.LicenseStatus licenseStatus = ConditionEvaluatorImpl.computeLicenseStatus();
			if (licenseStatus == VerifyMessage.LicenseStatus.LICENSE_STATUS_FREE) {
				// The acting user is read from the parameters map under current_user. A missing
				// key passes null, and a value that is not a String throws ClassCastException.
				processResultList =  helperTrialProcessing.adjustStatus4FreeVersion( (String) parameters.get("current_user"));
				// System information
				helperTrialProcessing.markMembershipChanges(AlertType.ALERT_JOBS_MEMBERSHIP,(String) parameters.get("current_user"), true,processResultList);
				for (ProcessResult processResult:processResultList){
					// Each result can emit up to two events, one for seats adjusted and one for
					// users removed, and zero counts emit nothing.
					if (processResult.getAdjustSeats()>0) {
						PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_REDUCED_EXCEED, processResult.getAdjustSeats(), null, processResult.getSourceGroups());
					}
					if (processResult.getUserRemoved()>0) {
						PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_AUTO_REMOVAL, (int) processResult.getUserRemoved(), null, processResult.getSourceGroups());
					}
				}
			} else if (licenseStatus == VerifyMessage.LicenseStatus.LICENSE_STATUS_EXCEED) {
				processResultList =  helperTrialProcessing.infoStatus4ExceedVersion( (String) parameters.get("current_user"));
				// The user count of the side license is handed to the warning so it can be set
				// against the results.
				int licenseSize = ConditionEvaluatorImpl.getSideLicense().getUsers();
				// System information
				helperTrialProcessing.markMembershipWarn(AlertType.ALERT_JOBS_MEMBERSHIP,licenseSize,(String) parameters.get("current_user"),processResultList);
			} else {
				// Every status other than free or exceeded takes this branch.
				processResultList =  helperTrialProcessing.adjustStatus4NormalVersion( (String) parameters.get("current_user"));
				helperTrialProcessing.markMembershipChanges(AlertType.ALERT_JOBS_MEMBERSHIP,(String) parameters.get("current_user"),false,processResultList);

			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMMembershipJob Processed #[" + SDF.format(new Date()) + "] ");
		}
		return processResultList;

	}

}
