/*
 * Raises a license-expiry alert from the side license's due date. The alert is passed to
 * `HelperTrialProcessing`, which `injectService` must set before `doProcessingJob` runs. The
 * returned result list is always empty.
 */
package de.landevex.jira.addon.IUM.job;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.side.LicenseData;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMDailyEventJob implements IJob {

	private Logger LOG = LoggerFactory.getLogger( IUMDailyEventJob.class	);
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Created lazily by `getInstance`; the three-argument `injectService` writes its fields into
	 * this object.
	 */
	private static IUMDailyEventJob instance;
	private JobResultRepository jobResultRepository;
	private PocketRepository pocketRepository ;
	private HelperTrialProcessing helperTrialProcessing;
	private IUMAlertRepository iumAlertRepository;


	public static IUMDailyEventJob getInstance() {
		if (instance == null ) {
			instance = new IUMDailyEventJob();
		}
		return instance;
	}

	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository, JobResultRepository jobResultRepository) {
		instance.helperTrialProcessing = helperTrialProcessing;
		instance.pocketRepository = pocketRepository;
		instance.jobResultRepository = jobResultRepository;
	}

	@Override
	public void injectService(IUMAlertRepository iumAlertRepository) {
		this.iumAlertRepository = iumAlertRepository;
	}

	int syncUsers = 0;

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {

		if ( LOG.isDebugEnabled()) {   LOG.debug(  "IUMDailyEventJob Process #[" + SDF.format( new Date()) + "] "); }

		final List<ProcessResult> processResultList = new ArrayList<>();

		/// check licence
		final Date currentDate = new Date();

		LicenseData licenseData = ConditionEvaluatorImpl.getSideLicense();
		if (
				(licenseData != null)
						&& ( licenseData.getDueDate() != null)
		) {

			long diffInMillies = licenseData.getDueDate().getTime() - currentDate.getTime();
			// `TimeUnit.convert` truncates toward zero, so 29.9 days left gives 29, and a license
			// expired by half a day still gives 0.
			long diff = TimeUnit.DAYS.convert( diffInMillies, TimeUnit.MILLISECONDS);

			// Together with the next check, this marks the alert for any day difference below 30,
			// passing negative counts for licenses that have already expired.
			if ( ( diff >= 0 ) && (diff < 30 )) {
				helperTrialProcessing.markLicenseExpireError( AlertType.ALERT_LICENSE_EXPIRE, diff );
			}
			if ( diff < 0 ) {
				helperTrialProcessing.markLicenseExpireError( AlertType.ALERT_LICENSE_EXPIRE, diff );
			}
		}

		if ( LOG.isInfoEnabled()) { LOG.info(  "IUMDailyEventJob Processed #[" + SDF.format( new Date()) + "]"); }
		return processResultList ;
	}
}
