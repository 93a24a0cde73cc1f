/*
 * Exposes admin-only REST endpoints under /mjob for the IUMMembershipJob. They read its schedule
 * state, schedule or unschedule it through MonitorJobRunner, run it once on a background thread,
 * poll that run and list stored job results. A manual run goes from runNowsJob to LocalThread.run,
 * then to IUMMembershipJob.doProcessingJob and doSaveProcessResultList, and /jobcheck reads the
 * thread's volatile fields for the outcome. The static localThread is the state shared between
 * requests. runnow checks and replaces it while holding the class lock, so at most one manual run
 * is started at a time. Before scheduling or running, the shared job instance is handed the helper
 * and repositories it works with.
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

import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.utils.Constants;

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

/**
 * Restricts every endpoint to Jira administrators and applies Jira's XSRF token check to the
 * requests.
 */
@AdminOnly
@RequiresXsrfCheck
@Path("/mjob")
@Consumes({"text/html", "application/json"})
@Produces(MediaType.APPLICATION_JSON)
@Component

public class JobMembershipRestController {
    private final static Logger LOG = LoggerFactory.getLogger(JobMembershipRestController.class);

    // Read only by runNowsJob, to name the user who triggered a manual run.
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    // Every status and unschedule call on this runner is keyed by IUMMembershipJob.class.
    private final MonitorJobRunner monitorJobRunner;
    private final PocketRepository pocketRepository;
    private final JobResultRepository jobResultRepository;
    private final ApplicationRoleManager applicationRoleManager;
    private final IUMAlertRepository alertRepository;
    private final HelperTrialProcessing helperTrialProcessing;

    @Inject
    public JobMembershipRestController(MonitorJobRunner monitorJobRunner,
                                      PocketRepository pocketRepository,
                                      JobResultRepository jobResultRepository,
                                      ApplicationRoleManager applicationRoleManager,
                                      JiraAuthenticationContext jiraAuthenticationContext,
                                      IUMAlertRepository alertRepository,
                                      HelperTrialProcessing helperTrialProcessing) {
        this.monitorJobRunner = monitorJobRunner;
        this.pocketRepository = pocketRepository;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.alertRepository = alertRepository;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    @Path("/config")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCurrentConfig() {

        // The map holds only strings, so scheduler lookups go through String.valueOf or
        // convert2String before being stored.
        Map<String, String> map = new HashMap<>();

        map.put("membership_repeat_interval", String.valueOf(Constants.MEMBERSHIP_REPEAT_INTERVAL));
        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMMembershipJob.class)));
        // The single jobDetails entry appears only when the runner returns details. The loop below
        // adds one numbered key per job, so two jobs give jobDetails0 and jobDetails1.
        if (monitorJobRunner.getJobDetails(IUMMembershipJob.class) != null) {
            map.put("jobDetails", convert2String(monitorJobRunner.getJobDetails(IUMMembershipJob.class)));
        }
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMMembershipJob.class);
        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails" + i, details.get(i).toString());
            }
        }

        // Run dates are reported only while isWorking is true. Otherwise the response holds just
        // the interval, the working flag and any job details.
        if (monitorJobRunner.isWorking(IUMMembershipJob.class)) {
            map.put("lastRunForJob", convert2String(monitorJobRunner.getLastRunForJob(IUMMembershipJob.class)));
            map.put("lastSuccessfulRunForJob", convert2String(monitorJobRunner.getLastSuccessfulRunForJob(IUMMembershipJob.class)));
            map.put("nextRunDate", convert2String(monitorJobRunner.getNextRunDate(IUMMembershipJob.class)));
        }

        return Response.ok(map).build();
    }

    // Answers with the same configuration map that the GET endpoint builds.
    @Path("/config")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response setCurrentConfig(
            @QueryParam("membership_repeat_interval") String repeatinterval) {
        return getCurrentConfig();
    }

    @Path("/start")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response startDebugJob() {
        try {
            // Removes any existing schedule for the job class first, so the job is scheduled
            // afresh with the data built by JobDataUtils.createFakeIUMMembershipJobData.
            monitorJobRunner.doUnSchedule(IUMMembershipJob.class);
            // The singleton job gets the helper and repositories through two injectService
            // overloads before it is scheduled, because that same instance is passed to
            // doSchedule.
            IUMMembershipJob.getInstance().injectService(this.helperTrialProcessing, this.pocketRepository, this.jobResultRepository);
            IUMMembershipJob.getInstance().injectService(this.alertRepository);
            String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMMembershipJobData(), IUMMembershipJob.getInstance());
            if (LOG.isDebugEnabled()) {
                LOG.debug("jobKey= " + jobKey);
            }
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    // Removes the schedule for the job class. A scheduler failure is answered with 400 and its
    // message.
    @Path("/stop")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response stopDebugJob() {
        try {
            monitorJobRunner.doUnSchedule(IUMMembershipJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    // Static, so the latest manual run is visible to every request and controller instance. The
    // finished thread and its results stay here until the next runnow replaces them. Volatile, so
    // /jobcheck, which reads it without the lock, sees the newest thread.
    private static volatile LocalThread localThread = null;

    @Path("/runnow")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response runNowsJob() {

        // The class lock makes check-and-start atomic, so two simultaneous runnow calls cannot
        // both start a thread. LocalThread sets isWorking in its constructor, so a thread that has
        // been started but is not yet running already counts as busy.
        synchronized (JobMembershipRestController.class) {
            // A run in progress is not restarted. The caller gets the same "processing" reply as a
            // fresh start and polls /jobcheck.
            if (localThread != null && localThread.isWorking) {
                String response = "{\"message\":\"processing\"}";
                return Response.ok(response).build();
            }

            try {
                Map<String, Serializable> parameters = new HashMap<>();
                parameters.put("membership_repeat_interval", String.valueOf(Constants.MEMBERSHIP_REPEAT_INTERVAL));

                // Falls back to the name IUMPlugin when nobody is logged in. The name goes into
                // parameters and also into the thread, which puts it again before processing.
                String currentUser =
                        jiraAuthenticationContext.getLoggedInUser() != null
                                ? jiraAuthenticationContext.getLoggedInUser().getUsername()
                                : "IUMPlugin";
                parameters.put("current_user", currentUser);

                localThread = new LocalThread(currentUser, parameters);
                // Returns at once; the outcome is fetched later through /jobcheck.
                localThread.start();

                String response = "{\"message\":\"processing\"}";
                return Response.ok(response).build();

            } catch (Exception e) {
                // Failures while preparing or starting the thread give a 500 with the exception
                // message placed inside a JSON string.
                String response = "{\"message\":\"" + e.getMessage() + "\"}";
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();

            }
        }
    }

    // Answers in this order: no run yet gives "not stating", a running thread gives "processing",
    // a finished run with a recorded error gives a 500 with that message, and otherwise the
    // ProcessResult list is returned as JSON.
    @Path("/jobcheck")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response runNowsCheckJob() {

        if (localThread == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.ok(response).build();
        }

        if (localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }

        try {
            if (localThread.errorMessage != null) {
                String response = "{\"message\":\"" + localThread.errorMessage + "\"}";
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }

            // If the run failed with an exception whose message is null, errorMessage stays null
            // and this returns processResultList, which is still null when processing threw.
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

        // A null repository yields a 500 with the "not stating" message instead of a list.
        if (jobResultRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        // Each JobResult returned by findAll(0, 10) is converted with JobResultDTO.fromAO. An
        // empty array produces an empty JSON list.
        List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResultRepository.findAll(0, 10))
                .map(jobResult -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());
        return Response.ok(jobResultDTOList).build();
    }

    // Runs the membership job in the background; /jobcheck reads its state and results
    class LocalThread extends Thread {
        /**
         * The same map built in runNowsJob. run() puts current_user into it and
         * doSaveProcessResultList reads it back.
         */
        Map<String, Serializable> parameters;
        String currentUser;
        /**
         * Set only after doProcessingJob returns, so it stays null when processing throws.
         */
        volatile List<ProcessResult> processResultList = null;
        volatile String errorMessage;
        /**
         * These volatile fields are written by this thread and read by request threads in runnow
         * and /jobcheck.
         */
        volatile boolean isWorking;

        public LocalThread(String currentUser, Map<String, Serializable> parameters) {
            this.parameters = parameters;
            this.currentUser = currentUser;
            // Set here, not only in run(), so the thread counts as working from construction,
            // before start() has run it.
            this.isWorking = true;
            this.errorMessage = null;
        }

        @Override
        public void run() {

            // Prepares Jira thread-local state for this non-request thread. postCall in finally
            // releases it.
            JiraThreadLocalUtils.preCall();

            try {
                long startTime = System.currentTimeMillis();

                isWorking = true;

                // As an inner class, the thread hands the enclosing controller's helper and
                // repositories to the job instance again on this thread before processing.
                IUMMembershipJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
                IUMMembershipJob.getInstance().injectService(alertRepository);

                parameters.put("current_user", currentUser);

                // The elapsed time covers both injection and doProcessingJob. For example, a start
                // at 1,000 ms and a stop at 4,500 ms give 3,500 ms, stored with every result.
                List<ProcessResult> processResultList = IUMMembershipJob.getInstance().doProcessingJob(parameters);

                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;

                // Published before saving. If a save then throws, errorMessage is set and
                // /jobcheck reports that error instead of this list.
                this.processResultList = processResultList;

                doSaveProcessResultList(processResultList, parameters, elapsedTime);

            } catch (Exception e) {
                // Any exception from injection, processing or saving ends up here, and only its
                // message is kept for /jobcheck.
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    errorMessage = e.getMessage();
                } catch (Exception exception) {
                    LOG.error("Exception: " + exception.getMessage(), exception);
                    throw new RuntimeException(exception);
                }
            } finally {
                // Cleared last, in finally. Because of the volatile fields, a reader that sees
                // false also sees the result list or error message written earlier by this thread.
                isWorking = false;
                JiraThreadLocalUtils.postCall();
            }
        }
    }


    // Writes one JobResult per ProcessResult, each tagged with the user from parameters and the
    // total elapsed time of the run. An empty list saves nothing, and a failing save ends the loop
    // with the earlier rows already saved.
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
        final String currentUser = (String) parameters.get("current_user");
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }


    // Turns null into an empty string, so absent scheduler values never put a null into the config
    // map.
    private <T> String convert2String(T t) {
        return (t != null) ? t.toString() : "";
    }

}
