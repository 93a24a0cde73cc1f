/*
 * Admin-only REST resource under /ljob that manages the IUMLicenseJob through MonitorJobRunner. It
 * reads and stores schedule settings in DAO, reports scheduler state, and schedules or unschedules
 * the job. It can also run the job once on a background LocalThread, which is held in a static
 * field and polled through /jobcheck. When that run finishes, doSaveProcessResultList stores its
 * results and a combined license message, which /jobresults and /notification then serve. A client
 * is expected to call /runnow first and then poll /jobcheck until the reply is no longer
 * "processing".
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.JobMessage;
import de.landevex.jira.addon.IUM.model.JobMessageDTO;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobMessageRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AdminOnly
@RequiresXsrfCheck
@Path("/ljob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@Named
public class JobLicenseController {

    private static final Logger LOG = LoggerFactory.getLogger(JobLicenseController.class);

    // Not final, unlike the other services; it is only handed to the job singleton inside
    // LocalThread.run.
    @ComponentImport
    private JiraLicenseManager jiraLicenseManager;

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @ComponentImport
    private final ApplicationRoleManager applicationRoleManager;

    private final MonitorJobRunner monitorJobRunner;

    private final JobMessageRepository jobMessageRepository;

    private final JobResultRepository jobResultRepository;

    private final HelperTrialProcessing helperTrialProcessing;

    private final PocketRepository pocketRepository;

    @Inject
    public JobLicenseController( JiraAuthenticationContext jiraAuthenticationContext,
                                 JiraLicenseManager jiraLicenseManager,
                                 ApplicationRoleManager applicationRoleManager,
                                 PocketRepository pocketRepository,
                                 MonitorJobRunner monitorJobRunner,
                                 JobMessageRepository jobMessageRepository,
                                 JobResultRepository jobResultRepository,
                                 HelperTrialProcessing helperTrialProcessing ) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.applicationRoleManager = applicationRoleManager;
        this.monitorJobRunner = monitorJobRunner;
        this.jobMessageRepository = jobMessageRepository;
        this.jiraLicenseManager = jiraLicenseManager;
        this.jobResultRepository = jobResultRepository;
        this.helperTrialProcessing = helperTrialProcessing;
        this.pocketRepository = pocketRepository;
    }

    @Path("/config")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentConfig() {
        // Every value is a String. Besides the single jobDetails entry, each job under the runner
        // key adds a numbered entry, so two jobs give jobDetails0 and jobDetails1.
        Map<String, String> map = new HashMap<>();
        map.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
        map.put("daily_starting_from", DAO.getDailyStartingFrom());
        map.put("working", String.valueOf(monitorJobRunner.isWorking( IUMLicenseJob.class )));
        if( monitorJobRunner.getJobDetails( IUMLicenseJob.class ) != null)
            map.put("jobDetails", monitorJobRunner.getJobDetails(IUMLicenseJob.class).toString());
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMLicenseJob.class);
        if( details != null ) {
            for( int i = 0; i < details.size(); i++ ) {
               map.put("jobDetails"+i, details.get(i).toString());
            }
        }
        // The run dates are added only while the scheduler reports the job as working.
        if( monitorJobRunner.isWorking( IUMLicenseJob.class ) ) {
            map.put("lastRunForJob", monitorJobRunner.getLastRunForJob(IUMLicenseJob.class).toString());
            map.put("lastSuccessfulRunForJob", monitorJobRunner.getLastSuccessfulRunForJob( IUMLicenseJob.class).toString());
            map.put("nextRunDate", monitorJobRunner.getNextRunDate(IUMLicenseJob.class).toString());
        }
        return Response.ok(map).build();
    }

    @Path("/config")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval, @QueryParam("starting_from") String startingFrom) {
        // Both values are stored before the read-back, so the reply is the same map a GET would
        // return. Nothing here reschedules the job; the next /runnow reads the new values.
        DAO.updateDailyRepeatInterval(repeatinterval);
        DAO.updateDailyStartingFrom(startingFrom);

        return getCurrentConfig();
    }



   ///////////////Debug functions//////////////////
    @Path("/start")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response startDebugJob() {
        try {
            // Unscheduling first means the new schedule replaces any existing one under the same
            // class key.
            monitorJobRunner.doUnSchedule( IUMLicenseJob.class);
            // The scheduled run uses the singleton, so its services must be injected before
            // doSchedule. This path injects three services and uses the fake job data from
            // JobDataUtils.
            IUMLicenseJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
            String  jobKey = monitorJobRunner.doSchedule( JobDataUtils.createFakeIUMLicenseJobData(), IUMLicenseJob.getInstance());
            if( LOG.isDebugEnabled() )
                LOG.debug("jobKey= "+jobKey);
            return Response.ok("success").build();
        } catch ( SchedulerServiceException e) {
            // Scheduler failures become a 400 response carrying the exception message.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @Path("/stop")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopDebugJob() {
        try {
            monitorJobRunner.doUnSchedule( IUMLicenseJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }
    // Static and volatile, so every controller instance sees the latest run. Each /runnow replaces
    // it, and /jobcheck reads it without taking the lock.
    private static volatile LocalThread localThread = null;

    @Path("/runnow")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsJob() {
        // The class lock stops two concurrent requests from both seeing no active run and each
        // starting a thread.
        synchronized (JobLicenseController.class) {
            // If a run is still active, the caller gets "processing" and no second thread is
            // started.
            if (localThread != null && localThread.isWorking) {
                String response = "{\"message\":\"processing\"}";
                return Response.ok(response).build();
            }

            try {
                Map<String, Serializable> parameters = new HashMap<String, Serializable>();
                // The thread receives a snapshot of the DAO settings taken at request time.
                parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
                parameters.put("daily_starting_from", DAO.getDailyStartingFrom());

                // When no user is logged in, the run is recorded under "IUMPlugin".
                String currentUser = (jiraAuthenticationContext.getLoggedInUser() != null) ? jiraAuthenticationContext.getLoggedInUser().getUsername() : "IUMPlugin";
                parameters.put("current_user", currentUser);
                // isWorking is already true from the constructor before the field is published, so
                // a /jobcheck arriving right after this sees "processing" rather than the previous
                // run's outcome.
                localThread = new LocalThread(currentUser, parameters);
                localThread.start();
                String response = "{\"message\":\"processing\"}";
                return Response.ok(response).build();
            } catch (Exception e) {
                // The exception message is placed inside the JSON text, and the response is a 500.
                String response = "{\"message\":\"" + e.getMessage() + "\"}";
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }
        }
    }

    //return List<ProcessResult> or some message
    @Path("/jobcheck")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsCheckJob() {
        // The checks run in a fixed order: no run ever started, then run in progress, then stored
        // error, then the results.
        if (localThread == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.ok(response).build();
        }
        // The worker clears isWorking last, in its finally block. Because the fields are volatile,
        // once false is seen here the errorMessage and processResultList writes are visible too.
        if (localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }
        try {
            if (localThread.errorMessage != null) {
                String response = "{\"message\":\"" + localThread.errorMessage + "\"}";
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }
            // The finished result stays in the field, so repeated polls return the same list until
            // the next /runnow replaces the thread.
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

        if (jobMessageRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        // Each JobMessage returned for arguments 0 and 10 is converted to a DTO, keeping the
        // repository's order.
        List<JobMessageDTO> jobMessageDTOList = Arrays.stream(jobMessageRepository.findAll(0, 10)).map(jobMessage -> {
            return JobMessageDTO.fromAO(jobMessage);
        }).collect(Collectors.toList());

        return Response.ok(jobMessageDTOList).build();
    }

    @Path("/notification")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatestNotification() {
        if (jobMessageRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        // The cutoff is exactly 24 hours back; a call at 10:00 asks for messages since 10:00 the
        // previous day.
        Date date = DateUtils.addHours(new Date(), -24);
        Optional<JobMessage> jobMessage = Arrays.stream(jobMessageRepository.getLatestMessage(date)).findFirst();
        // Only the first element of the repository's array is returned. When there is none, the
        // reply is a 200 with an empty body.
        if( jobMessage.isPresent() )
            return Response.ok(JobMessageDTO.fromAO(jobMessage.get())).build();

        return Response.ok().build();
    }


    @Path("/notification/{id}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatestNotification( @PathParam("id") long id) {
        if (jobMessageRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
        jobMessageRepository.markReadMessage(id);
        return Response.ok().build();
    }


    // A non-static inner class, so run() can reach the controller's injected services and
    // doSaveProcessResultList.
    class LocalThread extends Thread {
        Map<String, Serializable> parameters;
        String currentUser;
        /**
         * These volatile fields are written by the worker thread and read by request threads
         * through /jobcheck.
         */
        volatile List<ProcessResult> processResultList = null;
        volatile String errorMessage;
        volatile boolean isWorking;

        public LocalThread(String currentUser, Map<String, Serializable> parameters) {
            this.parameters = parameters;
            this.currentUser = currentUser;
            this.isWorking = true;
            this.errorMessage = null;
        }
        @Override
        public void run() {
            try {
                // Sets up Jira thread-local state for a thread that Jira did not start; the
                // matching postCall sits in finally so it also runs after a failure.
                JiraThreadLocalUtils.preCall();
                long startTime = System.currentTimeMillis();
                isWorking = true;
                // Unlike startDebugJob, this path also injects the license manager and the role
                // manager into the singleton before processing.
                IUMLicenseJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
                IUMLicenseJob.getInstance().injectService(jiraLicenseManager);
                IUMLicenseJob.getInstance().injectService(applicationRoleManager);
                List<ProcessResult> processResultList = IUMLicenseJob.getInstance().doProcessingJob(parameters);
                long stopTime = System.currentTimeMillis();
                // Time in milliseconds for processing only, not saving; a start of 1000 and a stop
                // of 4500 give 3500.
                long elapsedTime = stopTime - startTime;
                // The list is published before saving. If saving throws, the catch still sets
                // errorMessage, and /jobcheck reports that error first.
                this.processResultList = processResultList;

                JobLicenseController.this.doSaveProcessResultList(processResultList, parameters, elapsedTime);
            } catch (Exception e)
            {
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    errorMessage = e.getMessage();
                } catch ( Exception ex) {
                    LOG.error("Exception: "+ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                }
            } finally {
                // Cleared last, after either the results or the error has been stored, which is
                // what /jobcheck relies on.
                isWorking = false;
                JiraThreadLocalUtils.postCall();
            }
        }
    }

    // Stores one job result per ProcessResult. It then joins, with ";", the messages of results
    // whose process is "LicenseJob" (ignoring case) into a single JobMessage. For [A other, B
    // LicenseJob "x", C LicenseJob "y"], the message text is "x;y", but the message is built from
    // A, the list's first element.
    private void doSaveProcessResultList( List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime )
    {
        // Set by runNowsJob before the thread starts.
        String currentUser = (String) parameters.get("current_user");
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }

        List<String> bodies = new ArrayList<>(  );
        for (ProcessResult processResult : processResultList)
        {
            if( !"LicenseJob".equalsIgnoreCase(processResult.getProcess())) {
                continue;
            }
            bodies.add(processResult.getMessage());
        }
        // No message is stored when no result belongs to LicenseJob.
        if ( bodies.size() > 0 )
        {
            // The type depends on whether the free version is active, checked at save time.
            MessageType messageType = ConditionEvaluatorImpl.isFreeVersion() ? MessageType.MESSAGE_TYPE_LICENSE_FREE : MessageType.MESSAGE_TYPE_LICENSE;
            JobMessageDTO jobMessageDTO = JobMessageDTO.createJobMessage( processResultList.get( 0 ), messageType, currentUser, elapsedTime );
            jobMessageDTO.setMessage( String.join( ";", bodies ) );
            jobMessageRepository.save( jobMessageDTO);
        }
    }







}
