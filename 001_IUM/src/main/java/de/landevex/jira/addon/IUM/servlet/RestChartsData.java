/*
 * Serves JSON data for monthly charts under the /charts REST path, and lets administrators switch
 * auditing on or off and clear the stored audit data. Each GET handler reads the year and month
 * request parameters and turns them into a start and end date through DateUtil. It then loads rows
 * for that interval from ChartRepository or LicenseAnalyticalService. It returns the rows in a map
 * with fixed label strings, the day count, the month name and chart file name strings. The two
 * POST handlers are marked @AdminOnly and read or change state held in DAO and ChartRepository. No
 * state is kept between calls, because each request builds its own map.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.annotations.security.AdminOnly;

import de.landevex.jira.addon.IUM.analytical.ChartRepository;
import de.landevex.jira.addon.IUM.analytical.CounterActionDTO;
import de.landevex.jira.addon.IUM.analytical.LicenseAnalyticalService;
import de.landevex.jira.addon.IUM.analytical.LicenseTierDTO;
import de.landevex.jira.addon.IUM.analytical.model.AuditRequest;
import de.landevex.jira.addon.IUM.analytical.model.UserPeak;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.utils.DateUtil;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API implementation for managing the charts data resource.
 * 
 */
@Path("/charts")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class RestChartsData  {

    // Used only by updateAuditStatus, and only at debug level.
    private static final Logger LOG = LoggerFactory.getLogger(RestChartsData.class);

    // Supplies the license tier and counter action lists for the licenses and revocation charts.
    private final LicenseAnalyticalService licenseAnalyticalService;
    // Supplies the user peak lists, and owns the table that dropAuditData truncates.
    private final ChartRepository chartRepository;

    @Inject
    public RestChartsData(LicenseAnalyticalService licenseAnalyticalService,
                          ChartRepository chartRepository) {
        this.licenseAnalyticalService = licenseAnalyticalService;
        this.chartRepository = chartRepository;
    }

    // Handles GET /charts/userpeak, where the year and month query parameters select the month.
    // The response holds the user peaks in that month plus caption and label strings for one Jira
    // chart and one JSM chart. The JAX-RS provider chosen from @Produces writes the map as JSON.
    @GET
    @Path("/userpeak")
    public Response userpeak(@Context HttpServletRequest req) {
        String strYear = req.getParameter("year");
        String strMonth = req.getParameter("month");
        // Parsing goes through ParseUtil.safeParseInt and the values reach DateUtil unchecked, so
        // any range rule for year and month lives in DateUtil, not here.
        int year = ParseUtil.safeParseInt(strYear);
        int month = ParseUtil.safeParseInt(strMonth);

        // Both bounds come from the same year and month, so the repository query covers the dates
        // DateUtil assigns to that month.
        Date startDate = DateUtil.getFirstDayOfMonth(year, month);
        Date endDate = DateUtil.getLastDayOfMonth(year, month);

        List<UserPeak> userPeaks = chartRepository.userPeaksForInterval(startDate, endDate);

        Map<String, Object> params = new HashMap<>();
        params.put("userPeaks", userPeaks);
        params.put("chartLabel", "User peak and Queue display");
        params.put("userPeakLabel", "User Peak");
        params.put("userBannerLabel", "Queue");

        // The day count and month name come from the same year and month as the query bounds, so
        // they match the returned rows.
        params.put("days", DateUtil.getDaysInMonth(year, month));
        params.put("month", DateUtil.getMonthName(month));
        params.put("chartTitle", "User peak and Queue display");
        params.put("chartJiraFileName", "user-jira-peak");
        params.put("chartJSMFileName", "user-jsm-peak");

        return Response.ok(params).build();
    }

    // Handles GET /charts/licenses. It combines license tier rows from LicenseAnalyticalService
    // with user peaks from ChartRepository for the same month, and adds a label for each Jira and
    // JSM series.
    @GET
    @Path("/licenses")
    public Response licenses(@Context HttpServletRequest req) {
        String strYear = req.getParameter("year");
        String strMonth = req.getParameter("month");
        int year = ParseUtil.safeParseInt(strYear);
        int month = ParseUtil.safeParseInt(strMonth);

        Date startDate = DateUtil.getFirstDayOfMonth(year, month);
        Date endDate = DateUtil.getLastDayOfMonth(year, month);

        // Both lists are queried with the identical startDate and endDate, and changing one call
        // without the other would put the two series on different ranges.
        List<LicenseTierDTO> licenseTierList = licenseAnalyticalService.getLicenseTierByInterval(startDate, endDate);
        List<UserPeak> userPeaks = chartRepository.userPeaksForInterval(startDate, endDate);

        Map<String, Object> params = new HashMap<>();
        params.put("licenseTiers", licenseTierList);
        params.put("userPeaks", userPeaks);
        params.put("chartLabel", "User and Licenses");


        params.put("iumJiraTotalUsersLabel", "Jira Total Users");
        params.put("iumJSMTotalUsersLabel", "JSM Total Users");

        params.put("jiraUserTierLabel", "Jira Users with fix license");
        params.put("jsmUserTierLabel", "JSM Users with fix license");
        params.put("iumJiraUserTierLabel", "Jira IUM Users");
        params.put("iumJSMUserTierLabel", "JSM IUM Users");
        params.put("jiraLicenseTierLabel", "Jira license tier");
        params.put("jsmLicenseTierLabel", "JSM license tier");
        params.put("iumJiraLicenseTierLabel", "Jira IUM Shared license");
        params.put("iumJSMLicenseTierLabel", "JSM IUM Shared license");
        params.put("peakJiraUserLabel", "Jira User Peak");
        params.put("peakJSMUserLabel", "JSM User Peak");

        params.put("days", DateUtil.getDaysInMonth(year, month));
        params.put("month", DateUtil.getMonthName(month));
        params.put("chartTitle", "User and Licenses");
        params.put("chartJiraFileName", "ium-jira-user-and-licenses");
        params.put("chartJSMFileName", "ium-jsm-user-and-licenses");
        return Response.ok(params).build();
    }

    // Handles GET /charts/revocation. It returns the counter action rows for the month, with
    // labels for licenses assigned and for each kind of user removal, split into Jira and JSM.
    @GET
    @Path("/revocation")
    public Response revocation(@Context HttpServletRequest req) {
        String strYear = req.getParameter("year");
        String strMonth = req.getParameter("month");
        int year = ParseUtil.safeParseInt(strYear);
        int month = ParseUtil.safeParseInt(strMonth);

        Date startDate = DateUtil.getFirstDayOfMonth(year, month);
        Date endDate = DateUtil.getLastDayOfMonth(year, month);

        List<CounterActionDTO> counterActionList = licenseAnalyticalService.getCounterActionByInterval(startDate, endDate);

        Map<String, Object> params = new HashMap<>();
        params.put("counterActions", counterActionList);
        params.put("chartLabel", "IUM License and Revocation");
        params.put("iumJiraLicenseLabel", "Jira Licenses assigned by IUM");
        params.put("iumJSMLicenseLabel", "JSM Licenses assigned by IUM");
        params.put("totalJiraUsersRemovedLabel", "Jira Total Number of users removed by IUM");
        params.put("totalJSMUsersRemovedLabel", "JSM Total Number of users removed by IUM");
        params.put("logoutJiraUserLabel", "by IUM Jira user logout");
        params.put("logoutJSMUserLabel", "by IUM JSM user logout");
        params.put("licenseJiraRequestLabel", "by another IUM Jira user");
        params.put("licenseJSMRequestLabel", "by another IUM JSM user");
        params.put("autoJiraRemovalUserLabel", "by Jira auto removal");
        params.put("autoJSMRemovalUserLabel", "by JSM auto removal");
        params.put("groupJiraRemovalUserLabel", "by Jira group level removal");
        params.put("groupJSMRemovalUserLabel", "by JSM group level removal");
        params.put("days", DateUtil.getDaysInMonth(year, month));
        params.put("month", DateUtil.getMonthName(month));
        params.put("chartTitle", "IUM License and Revocation");
        params.put("chartJiraFileName", "ium-jira-statistics");
        params.put("chartJSMFileName", "ium-jsm-statistics");

        return Response.ok(params).build();
    }

    // Handles GET /charts/userpeak2, which matches userpeak except that the rows come from
    // userPeaksForInterval2. Its labels and file name strings match userpeak's, so a client can
    // tell the two apart only by the path it called.
    @GET
    @Path("/userpeak2")
    public Response userpeak2(@Context HttpServletRequest req) {
        String strYear = req.getParameter("year");
        String strMonth = req.getParameter("month");
        int year = ParseUtil.safeParseInt(strYear);
        int month = ParseUtil.safeParseInt(strMonth);

        Date startDate = DateUtil.getFirstDayOfMonth(year, month);
        Date endDate = DateUtil.getLastDayOfMonth(year, month);

        List<UserPeak> userPeaks = chartRepository.userPeaksForInterval2(startDate, endDate);

        Map<String, Object> params = new HashMap<>();
        params.put("userPeaks", userPeaks);
        params.put("chartLabel", "User peak and Queue display");
        params.put("userPeakLabel", "User Peak");
        params.put("userBannerLabel", "Queue");

        params.put("days", DateUtil.getDaysInMonth(year, month));
        params.put("month", DateUtil.getMonthName(month));
        params.put("chartTitle", "User peak and Queue display");
        params.put("chartJiraFileName", "user-jira-peak");
        params.put("chartJSMFileName", "user-jsm-peak");

        return Response.ok(params).build();
    }

    // Handles POST /charts/auditstatus for administrators. It stores the audit flag from the JSON
    // body, then reads the flag back from DAO and returns it under the key auditRequest.
    @POST
    @Path("/auditstatus")
    @AdminOnly
    public Response updateAuditStatus(@Context HttpServletRequest req, AuditRequest auditRequest) {
        // A missing body skips the update but still returns the stored flag, so the endpoint also
        // works as a plain read.
        if(auditRequest != null){
            // The isDebugEnabled guard avoids building the toString text when debug logging is
            // off.
            if(LOG.isDebugEnabled())LOG.debug(auditRequest.toString());
            // DAO takes the flag as text: isAuditStatus() true stores "true", and false stores
            // "false".
            DAO.updateAuditStatus(auditRequest.isAuditStatus()?"true":"false");
        }

        Map<String, Boolean> params = new HashMap<>();
        // The value is read back rather than echoed from the request, so the reply shows what DAO
        // returns after the update.
        params.put("auditRequest", DAO.getAuditStatus());

        return Response.ok(params).build();
    }

    // Handles POST /charts/dropaudit for administrators. It asks ChartRepository to truncate its
    // table and returns the boolean it reports under the key drop.
    @POST
    @Path("/dropaudit")
    @AdminOnly
    public Response dropAuditData(@Context HttpServletRequest req) {
        boolean retVal = chartRepository.truncateTable();

        Map<String, Boolean> params = new HashMap<>();
        params.put("drop", retVal);

        return Response.ok(params).build();
    }
}
