/*
 * Serves the admin-only, XSRF-checked REST endpoints under /djob for the daily IUMDailyJob.
 * Through MonitorJobRunner they read job status, unschedule the job and schedule it again, and
 * they read and store the job settings through DAO. /runnow runs the job at once on a background
 * LocalThread held in a static field, and clients then poll /jobcheck, which reads that thread's
 * volatile fields to report "processing", an error or the result list. Before each run or
 * schedule, the shared IUMDailyJob singleton is handed the repositories and helpers it uses. Each
 * run-now result is saved to JobResultRepository, and /jobresults returns the stored results as
 * DTOs.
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
@Path("/djob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@Component
public class JobDailyRestController {
    private static final Logger LOG = LoggerFactory.getLogger(JobDailyRestController.class);

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final MonitorJobRunner monitorJobRunner;
    private final PocketRepository pocketRepository;
    private final JobResultRepository jobResultRepository;
    private final ApplicationRoleManager applicationRoleManager;
    private final HelperTrialProcessing helperTrialProcessing;

    @Inject
    public JobDailyRestController(MonitorJobRunner monitorJobRunner,
                                  PocketRepository pocketRepository, JobResultRepository jobResultRepository, ApplicationRoleManager applicationRoleManager,
                                  JiraAuthenticationContext jiraAuthenticationContext, HelperTrialProcessing helperTrialProcessing) {
        this.monitorJobRunner = monitorJobRunner;
        this.pocketRepository = pocketRepository;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    @Path("/config")
    @GET
    @Produces("application/json")
    public Response getCurrentConfig() {
        // Every value is turned into a String, so the JSON response is a flat object of string
        // fields.
        Map<String, String> map = new HashMap<>();
        map.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
        map.put("daily_starting_from", DAO.getDailyStartingFrom());
        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMDailyJob.class)));
        // The jobDetails key is added only when details exist, so clients must handle its absence.
        if (monitorJobRunner.getJobDetails(IUMDailyJob.class) != null) {
            map.put("jobDetails", convert2String(monitorJobRunner.getJobDetails(IUMDailyJob.class)));
        }
        // Each scheduled entry gets a numbered key, e.g. two entries give jobDetails0 and
        // jobDetails1.
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMDailyJob.class);
        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails" + i, details.get(i).toString());
            }
        }
        // The run dates are reported only while the job is working, and convert2String turns a
        // null date into "".
        if (monitorJobRunner.isWorking(IUMDailyJob.class)) {
            map.put("lastRunForJob", convert2String(monitorJobRunner.getLastRunForJob(IUMDailyJob.class)));
            map.put("lastSuccessfulRunForJob", convert2String(monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyJob.class)));
            map.put("nextRunDate", convert2String(monitorJobRunner.getNextRunDate(IUMDailyJob.class)));
        }
        return Response.ok(map).build();
    }

    @Path("/config")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval, @QueryParam("starting_from") String startingFrom) {
        // Both query values are stored as given, with no checks in this method, and the current
        // schedule is not touched here.
        DAO.updateDailyRepeatInterval(repeatinterval);
        DAO.updateDailyStartingFrom(startingFrom);
        // Returns the same payload as the GET, so the caller sees what was stored.
        return getCurrentConfig();
    }

    @Path("/start")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response startDebugJob() {
        try {
            // Any existing schedule for the job class is removed before a new one is created.
            monitorJobRunner.doUnSchedule(IUMDailyJob.class);
            // The services must be on the singleton before scheduling, because the scheduler runs
            // this same instance.
            IUMDailyJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
            IUMDailyJob.getInstance().injectService(applicationRoleManager);

            // Schedules with createFakeIUMDailyJobData, whereas JobDailyService.start uses
            // createIUMDailyJobData.
            String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMDailyJobData(), IUMDailyJob.getInstance());
            if (LOG.isDebugEnabled()) {
                LOG.debug("jobKey= " + jobKey);
            }
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            // A scheduler failure is reported as 400 with the exception message as the body.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @Path("/stop")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopDebugJob() {
        try {
            // This only removes the schedule and does not affect a LocalThread started by /runnow.
            monitorJobRunner.doUnSchedule(IUMDailyJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }


    // Background run started by /runnow, polled by /jobcheck
    private static volatile LocalThread localThread = null;

    @Path("/runnow")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsJob() {
        // The class lock makes the check-and-start atomic, so two concurrent requests cannot start
        // two threads. The field is static, so the lock is shared by all controller instances.
        synchronized (JobDailyRestController.class) {
            // While a run is in progress, this reports "processing" without starting another
            // thread.
            if (localThread != null && localThread.isWorking) {
                String response = "{\"message\":\"processing\"}";
                return Response.ok(response).build();
            }
            try {
                Map<String, Serializable> parameters = new HashMap<>();
                parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
                parameters.put("daily_starting_from", DAO.getDailyStartingFrom());
                // Without a logged-in user, the run and its saved rows are attributed to
                // "IUMPlugin".
                String currentUser = jiraAuthenticationContext.getLoggedInUser() != null ?
                        jiraAuthenticationContext.getLoggedInUser().getUsername() : "IUMPlugin";
                parameters.put("current_user", currentUser);
                // Replaces the previous, finished thread, so its results and error can no longer
                // be read through /jobcheck.
                localThread = new LocalThread(currentUser, parameters);
                localThread.start();
                String response = "{\"message\":\"processing\"}";
                return Response.ok(response).build();
            } catch (Exception e) {
                // A failure while building or starting the thread is returned as 500 with the
                // exception message.
                String response = "{\"message\":\"" + e.getMessage() + "\"}";
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }
        }
    }

    @Path("/jobcheck")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsCheckJob() {
        // No run has been started since the class was loaded, so the response is 200 with a fixed
        // message.
        if (localThread == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.ok(response).build();
        }
        if (localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }

        try {
            // The error takes precedence over the results: if saving fails after processResultList
            // is set, both fields are filled, but the caller gets 500.
            if (localThread.errorMessage != null) {
                String response = "{\"message\":\"" + localThread.errorMessage + "\"}";
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }
            // Returns the list from the last finished run. The same list can be fetched again
            // until /runnow replaces the thread.
            return Response.ok(localThread.processResultList).build();
        } catch (Exception e) {
            String response = "{\"message\":\"" + e.getMessage() + "\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }

    @Path("/jobresults")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatestJobResults() {
        if (jobResultRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        // Calls findAll with arguments 0 and 10, the same call JobDailyService.findLatest makes
        // with values chosen by its caller, and converts each entity through JobResultDTO.fromAO.
        List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResultRepository.findAll(0, 10))
                .map(jobResult -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());
        return Response.ok(jobResultDTOList).build();

    }

    // An inner, non-static class, so run() can use the controller's repositories. The worker
    // thread writes the three volatile fields and request threads read them.
    class LocalThread extends Thread {

        Map<String, Serializable> parameters;
        String currentUser;
        volatile List<ProcessResult> processResultList = null;
        volatile String errorMessage;
        volatile boolean isWorking;

        public LocalThread(String currentUser, Map<String, Serializable> parameters) {
            this.parameters = parameters;
            this.currentUser = currentUser;
            // Set before start(), so a /jobcheck arriving right after /runnow sees "processing"
            // rather than a finished state.
            this.isWorking = true;
            this.errorMessage = null;
        }

        @Override
        public void run() {
            try {
                // preCall prepares Jira's thread-local state for a thread Jira did not create, and
                // postCall in the finally block tears it down.
                JiraThreadLocalUtils.preCall();
                long startTime = System.currentTimeMillis();

                isWorking = true;
                IUMDailyJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
                IUMDailyJob.getInstance().injectService(applicationRoleManager);

                // current_user is already in the map from runNowsJob, so this put writes the same
                // value again.
                parameters.put("current_user", currentUser);

                List<ProcessResult> processResultList = IUMDailyJob.getInstance().doProcessingJob(parameters);

                long stopTime = System.currentTimeMillis();
                // The elapsed time covers only processing, not saving, and the same value is
                // stored on every saved row.
                long elapsedTime = (stopTime - startTime);

                // The results are published before saving, so they stay readable even if saving
                // then throws.
                this.processResultList = processResultList;


                doSaveProcessResultList(processResultList, parameters, elapsedTime);

            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    // If the exception has no message, errorMessage stays null and /jobcheck goes
                    // on to return processResultList with 200.
                    errorMessage = e.getMessage();
                } catch (Exception ex) {
                    LOG.error("Exception: " + ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                }
            } finally {
                // Cleared in finally so polling stops whether the run succeeded or failed.
                isWorking = false;
                JiraThreadLocalUtils.postCall();
            }

        }
    }

    // Saves one row per result, all with the same user and elapsed time. An empty list saves
    // nothing.
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
        String currentUser = (String) parameters.get("current_user");
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }


    private <T> String convert2String(T t) {
        return t != null ? t.toString() : "";
    }
}
