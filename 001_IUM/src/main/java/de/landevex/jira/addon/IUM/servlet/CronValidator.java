/*
 * REST resource at /cron/validate that previews when a cron expression would fire. It builds a UTC
 * schedule, asks IUMRunTimeCalculator for up to ten successive run times, and returns them as date
 * and time strings in a Result object. An empty expression gives 400 with a localized message, a
 * syntax error gives 200 with error and reason set, and a JSON failure gives 500. The static date
 * and time formatters are shared by all requests and are used only inside a block locked on
 * DF_UTC.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.caesium.cron.parser.CronExpressionParser;
import com.atlassian.scheduler.caesium.cron.rule.CronExpression;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.cron.CronSyntaxException;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.landevex.jira.addon.IUM.job.IUMRunTimeCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/cron")
@Consumes({"text/html"})
@Produces({"text/plain"})
@Component
@LicensedOnly
public class CronValidator {

    private static final Logger LOG = LoggerFactory.getLogger(CronValidator.class);

    @ComponentImport
    private final SchedulerService schedulerService;

    // Both formatters write UTC; their time zone is set in the constructor, so they give UTC
    // output only once an instance has been created.
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final SimpleDateFormat DF_UTC = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat TF_UTC = new SimpleDateFormat("HH:mm:ss 'UTC'");


    private final IUMRunTimeCalculator iumRunTimeCalculator;


    @Inject
    public CronValidator(
            SchedulerService schedulerService,
            IUMRunTimeCalculator iumRunTimeCalculator
    ) {
        this.schedulerService = schedulerService;
        this.iumRunTimeCalculator = iumRunTimeCalculator;
        DF_UTC.setTimeZone(UTC);
        TF_UTC.setTimeZone(UTC);
    }

    @Path("/validate")
    @GET
    @Produces({"application/json"})
    public Response validateCronExpression(@QueryParam("cronExpression") String cronExpression) {

        JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        jiraAuthenticationContext.getLocale();
        I18nHelper i18nHelper =jiraAuthenticationContext.getI18nHelper();
        // StringUtils.isEmpty treats both null and the empty string as missing; a string of spaces
        // passes through to scheduling.
        if (StringUtils.isEmpty(cronExpression)) {
            Result result = new Result(i18nHelper.getText("scheduledjob.cron.notspecified"));
            return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
        }
        try {
            List<Date> futureDateSchedules = getFutureSchedules(cronExpression, 10);

            List<FormattedDateTime> futureSchedules = new ArrayList<FormattedDateTime>(10);
            // SimpleDateFormat keeps mutable state, so the date formatter and the time formatter
            // are both used under the one lock on DF_UTC. Each Date yields one FormattedDateTime
            // with a yyyy-MM-dd part and an HH:mm:ss UTC part.
            synchronized (DF_UTC) {
                for (Date d : futureDateSchedules) {
                    String formattedDate = DF_UTC.format(d);
                    String formattedTime = TF_UTC.format(d);
                    futureSchedules.add(new FormattedDateTime(formattedDate, formattedTime));
                }
            }

            Result result = new Result(futureSchedules);
            // The success body is serialized here into a JSON string, while the error paths hand
            // the Result object itself to the response; turning off FAIL_ON_EMPTY_BEANS stops
            // Jackson from failing on a bean with no serializable properties.
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);


            return Response.ok(mapper.writeValueAsString(result)).build();
        } catch (CronSyntaxException e) {

            LOG.error("CronSyntaxException: " + e.getMessage(), e);

            // A syntax error is reported with status 200, so the client has to read error and
            // reason from the body rather than from the status.
            Result result = new Result(i18nHelper.getText("scheduledjob.cron.invalidformat"), e.getMessage());
            return Response.status(Response.Status.OK).entity(result).build();

        } catch (JsonProcessingException e) {
            return Response.serverError().build();
        }
    }

    // Parses with the Caesium parser; an empty value throws a RuntimeException rather than
    // CronSyntaxException, and a syntax error is logged before it is rethrown.
    public static CronExpression parseCronDate(String cronValue) throws CronSyntaxException {
        if (StringUtils.isEmpty(cronValue)) throw new RuntimeException("Cron expression is empty");

        try {
            return CronExpressionParser.parse(cronValue);
        } catch (CronSyntaxException e) {
            LOG.error("CronSyntaxException: " + e.getMessage(), e);
            throw e;
        }
    }

    // Counts run times from the current moment.
    public List<Date> getFutureSchedules(String cronExpressionValue, int limit
    ) throws CronSyntaxException {
        return getFutureSchedules(cronExpressionValue, limit, null
        );
    }

    // Each run time is computed from the previous one, so the list is in ascending order; it stops
    // at limit entries or as soon as the calculator returns null. Example: limit 10 with a
    // schedule that has only three more runs gives a list of three.
    public List<Date> getFutureSchedules(String cronExpressionValue, int limit, Date fromDate
    ) throws CronSyntaxException {
        if (fromDate == null) {
            fromDate = new Date();
        }

        List<Date> futureSchedules = new ArrayList<Date>(limit);

        Schedule schedule = Schedule.forCronExpression(cronExpressionValue, UTC);

        Date nextRunTime = iumRunTimeCalculator.nextRunTime(schedule, fromDate);

        while (
                nextRunTime != null
                        && futureSchedules.size() < limit
                ) {

            futureSchedules.add(nextRunTime);
            nextRunTime = iumRunTimeCalculator.nextRunTime(schedule, nextRunTime);
        }

        return futureSchedules;

    }


    // JSON reply of the validate endpoint. The error constructors set an empty list, so
    // futureSchedules is never null in error replies, while error and reason stay null on success.
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Result {

        public List<FormattedDateTime> futureSchedules;

        public String error = null;

        public String reason = null;

        public Result() {
        }

        public Result(List<FormattedDateTime> futureSchedules) {
            this.futureSchedules = futureSchedules;
        }

        public Result(String error) {
            this.futureSchedules = new ArrayList<FormattedDateTime>();
            this.error = error;
        }

        public Result(String error, String reason) {
            this.futureSchedules = new ArrayList<FormattedDateTime>();
            this.error = error;
            this.reason = reason;
        }

        public List<FormattedDateTime> getFutureSchedules() {
            return futureSchedules;
        }

        public String getError() {
            return error;
        }

        public String getReason() {
            return reason;
        }

        public void setFutureSchedules(List<FormattedDateTime> futureSchedules) {
            this.futureSchedules = futureSchedules;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }

    // One run time as display strings: the date as yyyy-MM-dd and the time as HH:mm:ss followed by
    // UTC.
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class FormattedDateTime {

        public String date;

        public String time;

        public FormattedDateTime() {
        }

        public FormattedDateTime(String date, String time) {
            this.date = date;
            this.time = time;
        }

        public String getDate() {
            return date;
        }

        public String getTime() {
            return time;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }

}
