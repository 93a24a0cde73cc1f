/*
 * Exposes admin-only, XSRF-checked REST endpoints under /sjob for the IUMSyncJob. They read and
 * update its schedule settings, schedule or unschedule it through MonitorJobRunner, start a
 * one-off manual run, and list stored job results. A manual run is started by /runnow on a
 * LocalThread held in a static field that all requests share, and /jobcheck polls that thread's
 * volatile flags to return its results or error once it ends. Before each schedule or manual run,
 * the controller's repositories and helper are injected into the IUMSyncJob singleton, so the job
 * uses this controller's services.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@AdminOnly
@RequiresXsrfCheck
@Path("/sjob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
public class JobSyncRestController {

	private static final Logger LOG = LoggerFactory.getLogger(JobSyncRestController.class);


	@ComponentImport
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final MonitorJobRunner monitorJobRunner;
	private final PocketRepository pocketRepository;
	private final JobResultRepository jobResultRepository;
	private final ApplicationRoleManager applicationRoleManager;
	private final HelperTrialProcessing helperTrialProcessing;

	@Inject
	public JobSyncRestController(MonitorJobRunner monitorJobRunner, PocketRepository pocketRepository,
								 JobResultRepository jobResultRepository,
								 ApplicationRoleManager applicationRoleManager, JiraAuthenticationContext jiraAuthenticationContext, HelperTrialProcessing helperTrialProcessing) {
		this.monitorJobRunner = monitorJobRunner;
		this.pocketRepository = pocketRepository;
		this.jobResultRepository = jobResultRepository;
		this.applicationRoleManager = applicationRoleManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;

		this.helperTrialProcessing = helperTrialProcessing;
	}

	@Path("/config")
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getCurrentConfig() {

		// Every value is a plain string; job-related keys are added only when the runner reports
		// data for them, so a client must handle absent keys.
		Map<String,String> map = new HashMap<>();
		map.put("repeat_interval", DAO.getSyncRepeatInterval());
		map.put("starting_from", DAO.getSyncStartingFrom());
		map.put("enable_groups", DAO.getIUMGroups());
		map.put("disable_groups", DAO.getIUMGroupsDisabled());
		map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMSyncJob.class)));
		// The details entry is written only when the runner has a registered job for IUMSyncJob.
		if(monitorJobRunner.getJobDetails(IUMSyncJob.class) != null){
			map.put("jobDetails", convert2String(monitorJobRunner.getJobDetails(IUMSyncJob.class)));
		}
		List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMSyncJob.class);
		if(details != null){
			// Each job found for the runner key gets its own numbered entry, e.g. two jobs give
			// "jobDetails0" and "jobDetails1".
			for(int i = 0; i< details.size(); i++){
				map.put("jobDetails" + i, details.get(i).toString());
			}
		}
		// Run dates are reported only while the runner says the job is working, and convert2String
		// turns a null date or run into an empty string.
		if(monitorJobRunner.isWorking(IUMSyncJob.class) ){
			map.put("lastRunForJob", convert2String(monitorJobRunner.getLastRunForJob(IUMSyncJob.class)));
			map.put("lastSuccessfulRunForJob", convert2String(monitorJobRunner.getLastSuccessfulRunForJob(IUMSyncJob.class)));
			map.put("nextRunDate", convert2String(monitorJobRunner.getNextRunDate(IUMSyncJob.class)));
		}
		return Response.ok(map).build();
	}

	@Path("/config")
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval, @QueryParam("starting_from") String startingFrom) {

		// Query values are stored as given, and a missing parameter passes null to the DAO; the
		// response is then built from the stored settings.
		DAO.updateSyncRepeatInterval(repeatinterval);
		DAO.updateSyncStartingFrom(startingFrom);
		return getCurrentConfig();
	}


	@Path("/start")
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public Response startDebugJob() {

		try {
			// Any existing schedule for the job is removed before a new one is created from the
			// fake job data.
			monitorJobRunner.doUnSchedule(IUMSyncJob.class);
			// Services are injected into the shared singleton before scheduling, so the instance
			// handed to the scheduler already holds them.
			IUMSyncJob.getInstance().injectService(this.helperTrialProcessing, pocketRepository, jobResultRepository);
			IUMSyncJob.getInstance().injectService(applicationRoleManager);
			String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMSyncJobData(), IUMSyncJob.getInstance());
			if(LOG.isDebugEnabled()) {
				LOG.debug("jobKey= " + jobKey);
			}
			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			// Scheduler failures become HTTP 400 with the exception message as the body.
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	@Path("/stop")
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public Response stopDebugJob() {
		try {
			monitorJobRunner.doUnSchedule(IUMSyncJob.class);
			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	// The single manual run shared by all requests; its state is polled via /jobcheck.
	private static volatile LocalThread localThread = null;

	@Path("/runnow")
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public Response runNowsJob() {
		// Locking on the class makes the check and the thread start one step, so two concurrent
		// /runnow calls cannot both start a run.
		synchronized (JobSyncRestController.class) {
			// A request that arrives while a run is in progress gets the same "processing" answer
			// and starts nothing.
			if(localThread != null && localThread.isWorking) {
				String response = "{\"message\":\"processing\"}";
				return Response.ok(response).build();
			}
			try {
				// The stored duration is multiplied to milliseconds, e.g. "30" gives 30 * 60 *
				// 1000 = 1800000; a non-numeric value throws and is answered below with HTTP 500.
				long duration =  Long.parseLong(DAO.getInactivityDuration()) * 60 * 1000;
				Map<String, Serializable> parameters = new HashMap<>();
				parameters.put("source_software_groups", DAO.getSyncSoftwareSrcGroups());
				parameters.put("target_software_group", DAO.getSyncSoftwareTargetGroups());
				parameters.put("source_sdesk_groups", DAO.getSyncSDeskSrcGroups());
				parameters.put("target_sdesk_group", DAO.getSyncSDeskTargetGroups());
				parameters.put("inactivity_interval", duration);
				// Falls back to "IUMPlugin" when no user is logged in.
				String currentUser = jiraAuthenticationContext.getLoggedInUser() != null ? jiraAuthenticationContext.getLoggedInUser().getUsername() : "IUMPlugin";
				parameters.put("current_user", currentUser);
				// The new thread replaces the previous one, so results of an earlier finished run
				// can no longer be polled.
				localThread = new LocalThread(currentUser, parameters);
				localThread.start();
				String response = "{\"message\":\"processing\"}";
				return Response.ok(response).build();
			} catch (Exception e) {
				// Any failure while reading the settings or starting the thread is answered with
				// HTTP 500 and the message in a JSON body.
				String response = "{\"message\":\"" + e.getMessage() + "\"}";
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
			}
		}
	}


	@Path("/jobcheck")
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response runNowsCheckJob() {
		// No manual run has been started since the class was loaded.
		if(localThread == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.ok(response).build();
		}
		if(localThread.isWorking) {
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}
		try {
			// An error message takes priority over results. A run whose exception had a null
			// message leaves errorMessage null, so it falls through and returns the list, which
			// may then be null.
			if(localThread.errorMessage != null) {
				String response = "{\"message\":\"" + localThread.errorMessage + "\"}";
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
			}
			return Response.ok(localThread.processResultList).build();
		} catch (Exception e) {
			String response = "{\"message\":\"" + e.getMessage() + "\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
	}


	@Path("/jobresults")
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getLatestJobResults() {
		if(this.jobResultRepository == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		// Reads with arguments 0 and 10 and converts each entity with JobResultDTO.fromAO.
		List<JobResultDTO> jobResultDTOList = Arrays.stream(this.jobResultRepository.findAll(0, 10)).map(jobResult -> {
			return JobResultDTO.fromAO(jobResult);
		}).collect(Collectors.toList());
		return Response.ok(jobResultDTOList).build();
	}

	@Path("/jobtest")
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getTestJobResults(@QueryParam("PROCESS") String process) {
		if (this.jobResultRepository == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		// Same as /jobresults but filtered by the PROCESS query value in a one-element array,
		// which holds null when the parameter is absent.
		List<JobResultDTO> jobResultDTOList = Arrays.stream(this.jobResultRepository.findAll(new String[]{process}, 0, 10)).map(jobResult -> {
			return JobResultDTO.fromAO(jobResult);
		}).collect(Collectors.toList());
		return Response.ok(jobResultDTOList).build();
	}



	// An inner class, so the run can reach the controller's injected services and
	// doSaveProcessResultList. Its volatile fields let request threads read progress without
	// locking.
	class LocalThread extends Thread {

		Map<String, Serializable> parameters;
		String currentUser;
		volatile List<ProcessResult> processResultList = null;
		volatile String errorMessage;
		volatile boolean isWorking;

		public LocalThread(String currentUser, Map<String, Serializable> parameters) {
			this.parameters = parameters;
			this.currentUser =  currentUser;
			// isWorking is true from construction, so a /runnow or /jobcheck between start() and
			// run() already sees the run as in progress.
			this.isWorking = true;
			this.errorMessage = null;
		}

		@Override
		public void run() {
			try {
				// preCall sets up Jira's thread-local context for this non-request thread, and
				// postCall in the finally block tears it down on every outcome.
				JiraThreadLocalUtils.preCall();
				long startTime = System.currentTimeMillis();
				isWorking = true;
				IUMSyncJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
				IUMSyncJob.getInstance().injectService(applicationRoleManager);
				parameters.put("current_user", this.currentUser);
				List<ProcessResult> processResultList = IUMSyncJob.getInstance().doProcessingJob(parameters);
				long stopTime = System.currentTimeMillis();
				long elapsedTime = stopTime - startTime;
				// The list is published before saving, but isWorking stays true until the finally
				// block, so /jobcheck returns results only after the save loop ends.
				this.processResultList = processResultList;
				doSaveProcessResultList(processResultList, parameters , elapsedTime);
			} catch (Exception e) {
				LOG.error("Exception: " + e.getMessage(), e);
				try {
					// A save failure after the list was published still reports an error, because
					// /jobcheck checks errorMessage before the list.
					errorMessage = e.getMessage();
				} catch (Exception ex) {
					LOG.error("Exception: " + ex.getMessage(), ex);
					throw new RuntimeException(ex);
				}
			} finally {
				isWorking = false;
				JiraThreadLocalUtils.postCall();
			}
		}
	}

	private void doSaveProcessResultList(List<ProcessResult> processResultList,  Map<String, Serializable> parameters, long elapsedTime) {
		// One elapsed time covers the whole run, so every saved result carries the same duration
		// and user.
		String currentUser = (String) parameters.get("current_user");
		for(ProcessResult processResult : processResultList) {
			this.jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
		}
	}

	// Null becomes an empty string, so map entries never hold null.
	private <T> String convert2String(T t) {
		return t != null ? t.toString() : "";
	}
}
