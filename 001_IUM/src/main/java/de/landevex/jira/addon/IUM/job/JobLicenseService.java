/*
 * Exposes the scheduled IUMLicenseJob as a shared service: start and stop it, query its scheduler
 * state through MonitorJobRunner, and page stored job results as DTOs. start and stop log failures
 * and return false instead of throwing.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.jira.addon.IUM.model.JobResult;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ExportAsService(JobLicenseService.class) @Named("JobLicenseService")
public class JobLicenseService {

    private static final Log LOG = LogFactory.getLog(JobLicenseService.class);

    private final MonitorJobRunner monitorJobRunner;

    private final JobResultRepository jobResultRepository;

    private final ApplicationRoleManager applicationRoleManager;

    /**
     * Resolved once through ComponentAccessor when the class loads, rather than injected.
     */
    private static UserUtil userUtil = ComponentAccessor.getUserUtil();

    @Inject
    public JobLicenseService( MonitorJobRunner monitorJobRunner,
                              JobResultRepository jobResultRepository,
                              ApplicationRoleManager applicationRoleManager
                               ) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
    }


    /**
     * Replaces any existing schedule with the regular job data from createIUMLicenseJobData.
     * Unlike the controller's paths, it injects no services into the singleton here. Any exception
     * is logged and turns into false.
     */
    public boolean start()
    {
        try {
            if( LOG.isDebugEnabled() )
                LOG.debug("JobLicenseService call start");
            monitorJobRunner.doUnSchedule(IUMLicenseJob.class);
            monitorJobRunner.doSchedule( JobDataUtils.createIUMLicenseJobData(), IUMLicenseJob.getInstance() );
            return true;
        } catch ( Exception e ) {
            LOG.error("Exception"+e.getMessage(), e);
            return false;
        }
    }

    /**
     * Any exception from unscheduling is logged and reported as false.
     */
    public boolean stop()
    {
        try {
            if( LOG.isDebugEnabled() )
                LOG.debug("JobLicenseService doStop");
            monitorJobRunner.doUnSchedule( IUMLicenseJob.class);
            return true;
        } catch ( Exception e ) {
            LOG.error("Exception"+e.getMessage(), e);
            return false;
        }
    }

    public boolean isWorking() {
        return monitorJobRunner.isWorking( IUMLicenseJob.class );
    }

    public JobDetails getJobDetails() {
        return monitorJobRunner.getJobDetails(IUMLicenseJob.class );
    }
    public Date getNextRunDate() {
        return monitorJobRunner.getNextRunDate( IUMLicenseJob.class );
    }
    public RunDetails getLastSuccessfulRunForJob()
    {
       return monitorJobRunner.getLastSuccessfulRunForJob( IUMLicenseJob.class );
    }

    /**
     * idx and ctx are passed unchanged to the repository, and each JobResult is converted to a DTO
     * in array order.
     */
    public List<JobResultDTO> findLatest(int idx, int ctx) {
        JobResult[] jobResults = jobResultRepository.findAll(idx, ctx);
        return Arrays.stream(jobResults).map(jobResult -> {
            return JobResultDTO.fromAO(jobResult);
        }).collect(Collectors.toList());
    }



}
