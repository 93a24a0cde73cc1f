/*
 * Builds a JSON snapshot of the add-on's configuration for administrators at GET /settings/export.
 * Each section starts from a map read through DAO and is enriched with live state: trial and
 * edition flags from ConditionEvaluatorImpl, the running flag and next run time of the four job
 * services, a summary of the configured SAML identity provider, license details graded by
 * VerifyMessage, and logger and audit levels. The sections are attached under fixed names next to
 * the plugin key, and totalSettings adds up their sizes after enrichment. The whole build sits in
 * one try block, so a failure in any section returns a 500 instead of a partial export.
 */
package de.landevex.jira.addon.IUM.side;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.authentication.api.config.IdpConfig;
import com.atlassian.plugins.authentication.api.config.IdpConfigService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.job.JobClusterService;
import de.landevex.jira.addon.IUM.job.JobDailyEventService;
import de.landevex.jira.addon.IUM.job.JobSyncService;
import de.landevex.jira.addon.IUM.job.JobWatchService;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/settings")
@Component
@AdminOnly
public class SettingsResource {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsResource.class);

    /**
     * Written as "pluginKey" at the top of the export; it is the same string as the primary app
     * key VerifyMessage accepts.
     */
    private static final String PLUGIN_KEY = "de.landevex.jira.addon.IUM.IntelligentUserManager";

    /**
     * Global plugin-settings key whose stored value is reported as the "audit" entry on Jira 8 and
     * later.
     */
    public static final String AUDIT_USER_MANAGEMENT = "com.atlassian.audit.plugin:audit-config:coverage:user_management";

    private static String PATTERN = "yyyy-MM-dd";

    /**
     * SDF formats license expiry to the day; ExSDF formats job next-run times to the second.
     */
    private static SimpleDateFormat SDF = new SimpleDateFormat(PATTERN);
    private static SimpleDateFormat ExSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    @ComponentImport
    private final IdpConfigService idpConfigService;

    private final JobClusterService jobClusterService;

    private final JobSyncService jobSyncService;

    private final JobWatchService jobWatchService;

    private final JobDailyEventService jobDailyEventService;

    private final BuildUtilsInfo buildUtilsInfo;


    public SettingsResource(PluginSettingsFactory pluginSettingsFactory, final IdpConfigService idpConfigService,
     final JobClusterService jobClusterService, final JobSyncService jobSyncService, final JobWatchService jobWatchService, final JobDailyEventService jobDailyEventService) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.idpConfigService = idpConfigService;
        this.jobClusterService = jobClusterService;
        this.jobSyncService = jobSyncService;
        this.jobWatchService = jobWatchService;
        this.jobDailyEventService = jobDailyEventService;
        // Unlike the injected services, BuildUtilsInfo is fetched from ComponentAccessor when the
        // resource is built; isJira8x depends on it.
        this.buildUtilsInfo = ComponentAccessor.getComponent(BuildUtilsInfo.class);
    }
    @GET
    @Path("/export")
    public Response exportSettings() {
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();

            // Initialize all maps
            Map<String, String> mainConfigurationMap = DAO.getMainConfigurationMap();
            // isTrial mirrors ConditionEvaluatorImpl.isFreeVersion. "enhanced" is added only when
            // a side license exists, and is true when its app key contains "Enhanced", as the
            // secondary key accepted by VerifyMessage does.
            boolean isTrial = ConditionEvaluatorImpl.isFreeVersion();
            mainConfigurationMap.put("isTrial", Boolean.toString(isTrial));
            if (ConditionEvaluatorImpl.getSideLicense() != null) {
                mainConfigurationMap.put("enhanced", Boolean.toString(ConditionEvaluatorImpl.getSideLicense().getAppKey().contains("Enhanced")));
            }
            Map<String, String> advConfigurationMap = DAO.getAdvConfigurationMap();
            // Each job section gets the same pair: a boolean running flag, and "nextRunDate" only
            // when the service reports one. The flag's key differs per section: workingDailyJob,
            // workingJob, workingSyncJob or watcherJob.
            advConfigurationMap.put("workingDailyJob", Boolean.toString(this.jobDailyEventService.isWorking()));
            if (this.jobDailyEventService.getNextRunDate() != null) {
                advConfigurationMap.put("nextRunDate", ExSDF.format(this.jobDailyEventService.getNextRunDate()));
            }
            Map<String, String> auditReportConfigurationMap = DAO.getAuditReportConfigurationMap();
            Map<String, String> designConfigurationMap = DAO.getDesignConfigurationMap();
            Map<String, String> licenseDetailsConfigurationMap =  getLicenseDetailsMap();
            Map<String, String> loggerLevelConfigurationMap =  getLoggerLevelMap();

            Map<String, String> automaticRemovalConfigurationMap = DAO.getAutomaticRemovalConfigurationMap();
            automaticRemovalConfigurationMap.put("workingJob", Boolean.toString(this.jobClusterService.isWorking()));
            if (this.jobClusterService.getNextRunDate() != null) {
                automaticRemovalConfigurationMap.put("nextRunDate", ExSDF.format(this.jobClusterService.getNextRunDate()));
            }

            Map<String, String> automaticUserSyncConfigurationMap = DAO.getAutomaticUserSyncConfigurationMap();
            automaticUserSyncConfigurationMap.put("workingSyncJob", Boolean.toString(this.jobSyncService.isWorking()));
            if (this.jobSyncService.getNextRunDate() != null) {
                automaticUserSyncConfigurationMap.put("nextRunDate", ExSDF.format(this.jobSyncService.getNextRunDate()));
            }

            Map<String, String> groupLevelRemovalConfigurationMap = DAO.getGroupLevelRemovalConfigurationMap();
            groupLevelRemovalConfigurationMap.put("watcherJob", Boolean.toString(this.jobWatchService.isWorking()));
            if (this.jobWatchService.getNextRunDate() != null) {
                groupLevelRemovalConfigurationMap.put("nextRunDate", ExSDF.format(this.jobWatchService.getNextRunDate()));
            }

            // SAML/SSO Configuration
            Map<String, String> samlConfigurationMap = DAO.getSAMLConfigurationMap();
            // The stored identity provider id is a string. When it is non-empty it is parsed to a
            // long and resolved through IdpConfigService, and only name, issuer and enabled flag
            // are exported. If the lookup throws or returns null, the outer catch turns the export
            // into a 500.
            if (!StringUtils.isEmpty(DAO.getIdpConfig())) {
                IdpConfig idpConfig = this.idpConfigService.getIdpConfig(ParseUtil.safeParseLong(DAO.getIdpConfig()));
                samlConfigurationMap.put("idpConfig", String.format("Name=%s,Issuer=%s, Enable=%s", idpConfig.getName(), idpConfig.getIssuer(), String.valueOf(idpConfig.isEnabled())));
            }

            // Create main JSON object
            JsonObject jsonResponse = new JsonObject();
            jsonResponse.addProperty("pluginKey", PLUGIN_KEY);
            jsonResponse.add("MainConfiguration", gson.toJsonTree(mainConfigurationMap));
            jsonResponse.add("AdvancedConfiguration", gson.toJsonTree(advConfigurationMap));
            jsonResponse.add("DesignConfiguration", gson.toJsonTree(designConfigurationMap));
            jsonResponse.add("loggerLevelConfiguration", gson.toJsonTree(loggerLevelConfigurationMap));
            jsonResponse.add("licenseDetailsConfiguration", gson.toJsonTree(licenseDetailsConfigurationMap));
            jsonResponse.add("AutomaticRemovalConfiguration", gson.toJsonTree(automaticRemovalConfigurationMap));
            jsonResponse.add("GroupLevelRemovalConfiguration", gson.toJsonTree(groupLevelRemovalConfigurationMap));
            jsonResponse.add("AutomaticUserSyncConfiguration", gson.toJsonTree(automaticUserSyncConfigurationMap));
            jsonResponse.add("SAMLSSOConfiguration", gson.toJsonTree(samlConfigurationMap));
            jsonResponse.add("AuditReportConfiguration", gson.toJsonTree(auditReportConfigurationMap));

            // Add metadata
            jsonResponse.addProperty("totalSettings",
                    mainConfigurationMap.size()
                            + advConfigurationMap.size()
                            + designConfigurationMap.size()
                            + licenseDetailsConfigurationMap.size()
                            + loggerLevelConfigurationMap.size()
                            + automaticRemovalConfigurationMap.size()
                            + automaticUserSyncConfigurationMap.size()
                            + groupLevelRemovalConfigurationMap.size()
                            + samlConfigurationMap.size()
                            + auditReportConfigurationMap.size()
                            );

            // totalSettings counts every entry, including enrichment keys and null-valued ones.
            // For example, five DAO settings plus workingJob and nextRunDate count as 7.
            return Response.ok(gson.toJson(jsonResponse)).build();
        } catch (Exception e) {
            // Any exception from the DAO reads, job services, license lookup or IdP resolution
            // lands here and yields a 500 whose body carries the exception message.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\": \"Failed to export settings: " + e.getMessage() + "\"}")
                    .build();
        }
    }

    /**
     * Uses the side license held by ConditionEvaluatorImpl, graded by
     * VerifyMessage.getLicenseStatus, which reports LICENSE_TRIAL_VALID when no license is
     * present.
     */
    private LicenseDetails getLicenseDetails() {
        LicenseData ourSideLicense = ConditionEvaluatorImpl.getSideLicense();
        VerifyMessage.License_Result licenseStatus = VerifyMessage.getLicenseStatus(ourSideLicense);

        // Without a license the details carry a null expiry, zero users and empty strings. With
        // one, the key shown is the raw string stored in DAO, not the parsed data. Either way the
        // exported map has all six keys.
        LicenseDetails licenseDetails = null;
        if (ourSideLicense != null) {
            licenseDetails = new LicenseDetails(licenseStatus, SDF.format(ourSideLicense.getDueDate()), ourSideLicense.getUsers(), ourSideLicense.getSSN(), ourSideLicense.getCustomer(), DAO.getSideLicense());
        } else {
            //Missing
            licenseDetails = new LicenseDetails(licenseStatus, null, 0, "", "", "");
        }
        return licenseDetails;
    }

    private Map<String, String> getLicenseDetailsMap() {
        LicenseDetails licenseDetails = this.getLicenseDetails();
        Map<String, String> licenseDetailsMap = new HashMap<>();
        // The status is written as the enum constant name, e.g. LICENSE_EXPIRED. "expires" can be
        // null when no license exists, and it still counts toward totalSettings.
        licenseDetailsMap.put("licenseStatus", licenseDetails.licenseStatus.name());
        licenseDetailsMap.put("expires", licenseDetails.expires);
        licenseDetailsMap.put("users", String.valueOf(licenseDetails.users));
        licenseDetailsMap.put("SSN", licenseDetails.SSN);
        licenseDetailsMap.put("customer", licenseDetails.customer);
        licenseDetailsMap.put("licenseKey", licenseDetails.licenseKey);
        return licenseDetailsMap;
    }

    private static org.apache.log4j.Logger getLogger(String loggerName) {
        // The name "root" selects the log4j root logger; any other name gets the named logger,
        // which log4j creates if it does not exist yet.
        return "root".equals(loggerName)?org.apache.log4j.Logger.getRootLogger():org.apache.log4j.Logger.getLogger(loggerName);
    }

    private static boolean getDebugLogger() {
        org.apache.log4j.Logger logger = getLogger("de.landevex.jira.addon.IUM");
        if (LOG.isWarnEnabled()) {
            LOG.warn("IntelligentUserManagerConfigServlet="
                    + (logger != null && logger.getLevel() != null
                    ? logger.getLevel().toString() : "NULL"));
        }
        if (logger != null && logger.getLevel() != null) {
            return logger.getLevel() == Level.DEBUG;
        }
        return false;
    }

    /**
     * Treats the first version number as the major version. For 9.4.0 the array starts with 9,
     * which is above 7, so this returns true; a null or empty array counts as older.
     */
    private boolean isJira8x() {
        int[] versions = buildUtilsInfo.getVersionNumbers();
        if (versions != null && versions.length > 0 && versions[0] > 7) {
            return true;
        }
        return false;
    }

    private String getAuditUserManagement(){
        // Global settings are instance-wide rather than scoped to this add-on; the cast requires
        // the stored value to be a String.
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        return (String) settings.get(SettingsResource.AUDIT_USER_MANAGEMENT);
    }

    private Map<String, String> getLoggerLevelMap() {
        org.apache.log4j.Logger logger = getLogger("de.landevex.jira.addon.IUM");
        Map<String, String> loggerLevelMap = new HashMap<>();
        // The "audit" entry exists only on Jira 8 and later, and it may be null when nothing is
        // stored under the key.
        if (isJira8x()) {
            loggerLevelMap.put("audit", getAuditUserManagement());
        }
        // The effective level is inherited from the nearest ancestor that has one set, so a level
        // is reported even when the package logger has none of its own.
        loggerLevelMap.put("logger", logger.getEffectiveLevel().toString());
        return loggerLevelMap;
    }
}
