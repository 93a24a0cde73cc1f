/*
 * Serves admin-only REST endpoints under /dejob, each needing an XSRF check, for controlling the
 * daily event job. Callers can read and change its schedule settings, schedule or unschedule it
 * through MonitorJobRunner, run it at once on a background thread and poll for the outcome, and
 * list stored job results. The static field localThread holds the latest manual run: /runnow
 * creates it, /jobcheck reads its state and /clean halts it. Before the job is scheduled or run,
 * the repositories and helper are injected into the shared IUMDailyEventJob instance. Each
 * finished run is saved through JobResultRepository as one row per ProcessResult, and /jobresults
 * reads these rows back.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Named;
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

@AdminOnly
@RequiresXsrfCheck
@Path(value = "/dejob")
@Consumes({"text/html", MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@Named
public class JobDailyEventRestController {

    private static final Logger LOG = LoggerFactory.getLogger(JobDailyEventRestController.class);

    // Marks the authentication context as a component imported from Jira rather than one created
    // by this plugin.
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    // These services are injected into the IUMDailyEventJob singleton before each schedule or
    // manual run, because the job itself is not built by the container.
    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;
    private final PocketRepository pocketRepository;
    private final HelperTrialProcessing helperTrialProcessing;
    private final IUMAlertRepository iumAlertRepository;

    public JobDailyEventRestController(JiraAuthenticationContext jiraAuthenticationContext,
                            MonitorJobRunner monitorJobRunner,
                            JobResultRepository jobResultRepository,
                            PocketRepository pocketRepository,
                            HelperTrialProcessing helperTrialProcessing,
                            IUMAlertRepository iumAlertRepository) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
        this.pocketRepository = pocketRepository;
        this.helperTrialProcessing = helperTrialProcessing;
        this.iumAlertRepository = iumAlertRepository;
    }

    // Builds a flat map of string values: the three DAO settings and the working flag, plus every
    // JobDetails for the job under the keys "jobDetails 0", "jobDetails 1" and so on. The last
    // run, last successful run and next run date are added only while the job is working and only
    // when each is non-null. Each getter is called twice, once for the null check and once for the
    // value.
    @Path("/config")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentConfig() {
        Map<String, String> map = new HashMap<>();
        map.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
        map.put("daily_starting_from", DAO.getDailyStartingFrom());
        map.put("dailyCronExpression", DAO.getDailyCronExpression());
        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMDailyEventJob.class)));
        if (monitorJobRunner.getJobDetails(IUMDailyEventJob.class) != null) {
            map.put("jobDetails", monitorJobRunner.getJobDetails(IUMDailyEventJob.class).toString());
        }
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMDailyEventJob.class);
        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails " + i, details.get(i).toString());
            }
        }
        if (monitorJobRunner.isWorking(IUMDailyEventJob.class)) {
            if (monitorJobRunner.getLastRunForJob(IUMDailyEventJob.class) != null) {
                map.put("lastRunForJob", monitorJobRunner.getLastRunForJob(IUMDailyEventJob.class).toString());
            }
            if (monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyEventJob.class) != null) {
                map.put("lastSuccessfulRunForJob", monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyEventJob.class).toString());
            }
            if (monitorJobRunner.getNextRunDate(IUMDailyEventJob.class) != null) {
                map.put("nextRunDate", monitorJobRunner.getNextRunDate(IUMDailyEventJob.class).toString());
            }
        }
        return Response.ok(map).build();
    }

    // Writes both query parameters through the DAO, passing them on unchanged even when one is
    // absent and therefore null. It then returns getCurrentConfig, so the response shows the
    // settings as they are stored afterwards.
    @Path("/config")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval, @QueryParam("starting_from") String startingFrom) {
        DAO.updateDailyRepeatInterval(repeatinterval);
        DAO.updateDailyStartingFrom(startingFrom);
        return getCurrentConfig();
    }

    @Path("/start")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response startDebugJob() {
        try {
            // Removes any existing schedule first, so the job is left with the new schedule only.
            monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
            IUMDailyEventJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
            IUMDailyEventJob.getInstance().injectService(iumAlertRepository);
            // Uses createFakeIUMDailyEventJobData, whereas JobDailyEventService.start schedules
            // with createIUMDailyEventJobData.
            String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMDailyEventJobData(), IUMDailyEventJob.getInstance());
            if (LOG.isDebugEnabled()) {
                LOG.debug("jobKey= " + jobKey);
            }
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @Path("/stop")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopDebugJob() {
        try {
            monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }


    // Shared by all controller instances. It is volatile so that /jobcheck and /clean, which read
    // it without the lock, see the latest thread assigned by /runnow.
    private static volatile LocalThread localThread = null;

    @Path("/runnow")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsJob() {

        // Locking on the class object means two concurrent requests cannot both pass the isWorking
        // check and start two runs.
        synchronized (JobDailyEventRestController.class) {
            if ((localThread!= null) && (localThread.isWorking)) {
                String response = "{\"message\":\"processing\"}";
                return Response.ok(response).build();
            }

            try {

                Map<String, Serializable> parameters = new HashMap<>();
                parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
                parameters.put("daily_starting_from", DAO.getDailyStartingFrom());

                // This is a fixed value and is not read from the DAO like the two parameters above
                // it.
                parameters.put("daily_event_from", "10");

                // Anonymous requests are recorded as "IUMPlugin"; this name is later stored with
                // every saved job result.
                String currentUser = null == jiraAuthenticationContext.getLoggedInUser() ? "IUMPlugin" : jiraAuthenticationContext.getLoggedInUser().getUsername();
                parameters.put("current_user", currentUser);

                IUMDailyEventJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
                IUMDailyEventJob.getInstance().injectService(iumAlertRepository);

                // The thread is started before the response is sent, so "processing" means the run
                // has begun and the client should poll /jobcheck.
                localThread = new LocalThread(currentUser, parameters); localThread.start();

                String response = "{\"message\":\"processing\"}";
                return Response.ok(response).build();

            } catch (Exception e) {
                // Only failures during setup reach this handler; exceptions thrown inside the
                // worker thread are recorded in its errorMessage instead.
                String response = "{\"message\":\"" + e.getMessage() + "\"}";
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }
        }
    }

    // Reports one of four states: no run yet, still processing, failed (500 with the stored
    // message), or finished (200 with the result list). The volatile fields are read without
    // taking the lock used by /runnow.
    @Path("/jobcheck")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowCheckJob() {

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
        // Returns 500 with the same "not stating" message that /jobcheck uses for its no-run
        // state.
        if (jobResultRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
        // Passes 0 and 10 to findAll and converts each active object with JobResultDTO.fromAO.
        List<JobResultDTO> jobResultDTOList =
                Arrays.stream(jobResultRepository.findAll(0,10))
                .map(jobResult -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());
        return Response.ok(jobResultDTOList).build();
    }

    // When a run thread exists, the response body is its last errorMessage, which is null if no
    // error was recorded; otherwise the body is "ok". The response status is 500 in both cases.
    @Path("/clean")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response doClean() {
        String retVal = "ok";
        if (localThread != null) {
            retVal = localThread.errorMessage;
            LOG.info(localThread.errorMessage);
            localThread.interrupt();
            localThread.stop();
            // Cleared here so that /runnow can start again and /jobcheck stops reporting
            // processing without waiting for the thread's finally block.
            localThread.isWorking = false;
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(retVal).build();
    }

    // Runs the daily event job in the background and keeps its results or error for /jobcheck.
    class LocalThread extends Thread {

        Map<String, Serializable> parameters;
        String currentUser;
        /**
         * The result fields are volatile because the worker thread writes them and request threads
         * read them.
         */
        volatile List<ProcessResult> processResultList;
        volatile String errorMessage;
        volatile boolean isWorking;

        /**
         * isWorking is set to true before start(), so a /jobcheck call made right after /runnow
         * reports processing rather than a finished run.
         */
        public LocalThread(String currentUser, Map<String, Serializable> parameters) {
            processResultList = null; this.parameters = parameters; this.currentUser = currentUser; isWorking = true; errorMessage = null;
        }

        @Override
        public void run() {

            try {
                // Sets up Jira thread-local state for a thread that Jira does not manage; postCall
                // in the finally block tears it down even when the run fails.
                JiraThreadLocalUtils.preCall();

                long startTime = System.currentTimeMillis();

                isWorking = true;
                IUMDailyEventJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
                IUMDailyEventJob.getInstance().injectService(iumAlertRepository);
                // This local variable shadows the field. The field is set only after
                // doProcessingJob returns, and isWorking stays true until saving has finished as
                // well.
                List<ProcessResult> processResultList = IUMDailyEventJob.getInstance().doProcessingJob(parameters);

                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                this.processResultList = processResultList;

                doSaveProcessResultList(processResultList, parameters, elapsedTime);

            } catch (Exception e) {
                // If the exception carries no message, errorMessage stays null.
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    errorMessage = e.getMessage();
                } catch (Exception e2) {
                    LOG.error("Exception: " + e2.getMessage(), e2);
                    throw new RuntimeException(e2);
                }
            } finally {
                isWorking = false;
                JiraThreadLocalUtils.postCall();
            }
        }
    }

    // Saves one JobResult per ProcessResult. Every row is tagged with the current_user parameter
    // and the same elapsed time, measured from the start to the end of doProcessingJob; for
    // example, three results from a 4200 ms run give three rows, each with 4200.
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
        String currentUser = (String)parameters.get("current_user");
        for (ProcessResult processResult: processResultList) {
            jobResultRepository.save(
                    JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }

}
