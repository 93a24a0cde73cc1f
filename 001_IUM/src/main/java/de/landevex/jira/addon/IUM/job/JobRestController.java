/*
 * Exposes admin-only REST endpoints under /job for the IUMClusterJob. They read and update its
 * stored settings through DAO, schedule or unschedule it, run it once on a background thread, poll
 * that run, and list stored results and tracked user sessions. A manual run builds its parameters
 * from DAO settings in runNowsJob. LocalThread.run then calls IUMClusterJob.doProcessingJob and
 * doSaveProcessResultList, and /jobcheck reads the thread's volatile fields. The static
 * localThread is the state shared between requests; runnow checks and replaces it under the class
 * lock, so at most one manual run is started at a time.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.jira.web.session.currentusers.JiraUserSession;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;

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
@Path("/job")
@Consumes({"text/html", "application/json"})
@Produces(MediaType.APPLICATION_JSON)
@Component

public class JobRestController {
    private final static Logger LOG = LoggerFactory.getLogger(JobRestController.class);

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    // Every status and unschedule call on this runner is keyed by IUMClusterJob.class.
    private final MonitorJobRunner monitorJobRunner;
    private final PocketRepository pocketRepository;
    private final JobResultRepository jobResultRepository;
    private final HelperTrialProcessing helperTrialProcessing;

    @Inject
    public JobRestController(MonitorJobRunner monitorJobRunner,
                             PocketRepository pocketRepository,
                             JobResultRepository jobResultRepository,
                             JiraAuthenticationContext jiraAuthenticationContext,
                             HelperTrialProcessing helperTrialProcessing) {
        this.monitorJobRunner = monitorJobRunner;
        this.pocketRepository = pocketRepository;
        this.jobResultRepository = jobResultRepository;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    @Path("/config")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCurrentConfig() {

        // Values are strings. DAO settings are stored as returned, while scheduler lookups go
        // through String.valueOf or convert2String.
        Map<String, String> map = new HashMap<>();

        map.put("repeat_interval", DAO.getRepeatInterval());
        map.put("starting_from", DAO.getStartingFrom());
        map.put("enable_groups", DAO.getIUMGroups());
        map.put("disable_groups", DAO.getIUMGroupsDisabled());
        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMClusterJob.class)));
        // The single jobDetails entry appears only when details exist. The loop below adds
        // numbered keys, so three jobs give jobDetails0 to jobDetails2.
        if (monitorJobRunner.getJobDetails(IUMClusterJob.class) != null) {
            map.put("jobDetails", convert2String(monitorJobRunner.getJobDetails(IUMClusterJob.class)));
        }
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMClusterJob.class);
        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails" + i, details.get(i).toString());
            }
        }

        // Run dates are added only while the job reports working.
        if (monitorJobRunner.isWorking(IUMClusterJob.class)) {
            map.put("lastRunForJob", convert2String(monitorJobRunner.getLastRunForJob(IUMClusterJob.class)));
            map.put("lastSuccessfulRunForJob", convert2String(monitorJobRunner.getLastSuccessfulRunForJob(IUMClusterJob.class)));
            map.put("nextRunDate", convert2String(monitorJobRunner.getNextRunDate(IUMClusterJob.class)));
        }

        return Response.ok(map).build();
    }

    @Path("/config")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response setCurrentConfig(
            @QueryParam("repeat_interval") String repeatinterval,
            @QueryParam("starting_from") String startingFrom) {
        // Both settings are written through DAO before the GET view is rebuilt, so the response
        // shows the values as DAO reads them back.
        DAO.updateRepeatInterval(repeatinterval);
        DAO.updateStartingFrom(startingFrom);
        return getCurrentConfig();
    }

    @Path("/start")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response startDebugJob() {
        try {
            // Clears any existing schedule for IUMClusterJob first, so the job is scheduled afresh
            // with the data from JobDataUtils.createFakeIUMJobData. A SchedulerServiceException
            // becomes a 400 carrying its message.
            monitorJobRunner.doUnSchedule(IUMClusterJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMJobData(), IUMClusterJob.getInstance());
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    // Removes the cluster job's schedule. Scheduler failures give a 400 with the exception
    // message.
    @Path("/stop")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response stopDebugJob() {
        try {
            monitorJobRunner.doUnSchedule(IUMClusterJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    // Static, so one latest manual run is shared by all requests. Volatile, because /jobcheck
    // reads it without taking the class lock.
    private static volatile LocalThread localThread = null;

    @Path("/runnow")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response runNowsJob() {

        // Check-and-start happens under the class lock, so concurrent runnow calls start at most
        // one thread. isWorking is already true from the LocalThread constructor.
        synchronized (JobRestController.class) {
            // A running thread is not replaced. The caller just gets "processing" and polls
            // /jobcheck.
            if (localThread != null && localThread.isWorking) {
                String response = "{\"message\":\"processing\"}";
                return Response.ok(response).build();
            }

            // Parsing comes first, so a non-numeric inactivity setting throws
            // NumberFormatException before any thread exists and is answered with a 500. A setting
            // of 30 becomes 30 × 60 × 1000 = 1,800,000 ms.
            try {
                // inactivity duration is configured in minutes
                long duration = Long.parseLong(DAO.getRemovalInactivityDuration()) * 60L * 1000L;

                Map<String, Serializable> parameters = new HashMap<>();
                // The groups go in as the DAO string, and the interval is boxed as a Long in
                // milliseconds.
                parameters.put("enable_groups", DAO.getIUMGroups());
                parameters.put("inactivity_interval", duration);

                // Falls back to the name IUMPlugin when nobody is logged in. The thread puts the
                // same name into parameters again before processing.
                String currentUser =
                        jiraAuthenticationContext.getLoggedInUser() != null
                                ? jiraAuthenticationContext.getLoggedInUser().getUsername()
                                : "IUMPlugin";
                parameters.put("current_user", currentUser);

                // Hands the helper and repositories to the singleton job before the thread starts.
                // run() repeats the same call on the worker thread.
                IUMClusterJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);

                localThread = new LocalThread(currentUser, parameters);
                // Returns at once; the outcome is fetched later through /jobcheck.
                localThread.start();

                String response = "{\"message\":\"processing\"}";
                return Response.ok(response).build();

            } catch (Exception e) {
                // Any failure while reading settings or starting the thread becomes a 500 with the
                // message inside a JSON string.
                String response = "{\"message\":\"" + e.getMessage() + "\"}";
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();

            }
        }
    }

    // Answers in this order: no run yet gives "not stating", a running thread gives "processing",
    // a recorded error gives a 500 with that message, and otherwise the ProcessResult list is
    // returned as JSON.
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

            // When the run threw an exception with a null message, errorMessage stays null and
            // this returns processResultList, which is then still null.
            return Response.ok(localThread.processResultList).build();

        } catch (Exception e) {
            String response = "{\"message\":\"" + e.getMessage() + "\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }

    // Runs the cluster job in the background; /jobcheck reads its state and results
    class LocalThread extends Thread {
        /**
         * The map built in runNowsJob. run() adds current_user to it and doSaveProcessResultList
         * reads it back.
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
            // Set in the constructor, so the thread counts as working before start() has run it.
            this.isWorking = true;
            this.errorMessage = null;
        }

        @Override
        public void run() {

            try {
                // preCall sits inside the try, so postCall in finally runs even if preCall itself
                // throws.
                JiraThreadLocalUtils.preCall();
                long startTime = System.currentTimeMillis();

                isWorking = true;

                IUMClusterJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);

                parameters.put("current_user", currentUser);

                // The elapsed time covers injection and doProcessingJob. For example, 2,000 ms to
                // 9,000 ms gives 7,000 ms, stored with every saved result.
                List<ProcessResult> processResultList = IUMClusterJob.getInstance().doProcessingJob(parameters);

                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;

                // Published before saving. If a save throws, errorMessage is set and /jobcheck
                // reports that error instead of this list.
                this.processResultList = processResultList;

                doSaveProcessResultList(processResultList, parameters, elapsedTime);

            } catch (Exception e) {
                // Exceptions from injection, processing or saving end up here, and only the
                // message is kept for /jobcheck.
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    errorMessage = e.getMessage();
                } catch (Exception exception) {
                    LOG.error("Exception: " + exception.getMessage(), exception);
                    throw new RuntimeException(exception);
                }
            } finally {
                // Cleared last, so a reader that sees false also sees the list or error message
                // written before it through the volatile fields.
                isWorking = false;
                JiraThreadLocalUtils.postCall();
            }

        }

    }


    // Saves one JobResult per ProcessResult, each with the user from parameters and the run's
    // total elapsed time. An empty list saves nothing, and a failing save leaves the earlier rows
    // stored.
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
        final String currentUser = (String) parameters.get("current_user");
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }

    @Path("/jobresults")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLatestJobResults() {

        // A null repository is answered with a 500 carrying the "not stating" message.
        if (jobResultRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        // Each JobResult from findAll(0, 10) is mapped with JobResultDTO.fromAO. An empty array
        // gives an empty JSON list.
        List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResultRepository.findAll(0, 10))
                .map(jobResult -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());
        return Response.ok(jobResultDTOList).build();

    }

    // Returns the snapshot list of JiraUserSession objects from the LandevexUserSessionTracker
    // singleton as JSON. Any exception while getting the tracker or the snapshot becomes a 500
    // with its message.
    @Path("/session")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getUserSession() {
        try {

            LandevexUserSessionTracker landevexUserSessionTracker = LandevexUserSessionTracker.getInstance();
            List<JiraUserSession> userSessionList = landevexUserSessionTracker.getLandevexSnapshot();

            return Response.ok(userSessionList).build();

        } catch (Exception e) {
            String response = "{\"message\":\"" + e.getMessage() + "\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }

    // Turns null into an empty string, so missing scheduler values never put a null into the
    // config map.
    private <T> String convert2String(T t) {
        return (t != null) ? t.toString() : "";
    }

}
