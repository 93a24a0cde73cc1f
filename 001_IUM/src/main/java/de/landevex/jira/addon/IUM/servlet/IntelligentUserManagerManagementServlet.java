/*
 * Serves an admin page that lists a group's users oldest first and moves or copies selected users
 * to another group. Both handlers require a logged-in admin and a web-sudo session and then check
 * the license. POST also checks the XSRF token, origin and referrer, and input before it acts. The
 * last chosen from, to and filter groups and the page size are held in instance fields and saved
 * through DAO.setValue. getValue falls back to DAO when a field is null, so a later GET restores
 * the form. Pages are rendered from Velocity templates, with an XSRF token and the server time
 * added in Jira's default zone.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;
import de.landevex.jira.addon.IUM.impl.OldestUser;
import de.landevex.jira.addon.IUM.model.NavUserDTO;
import de.landevex.jira.addon.IUM.model.TrialProcessing;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.filter.XSSHttpServletRequestWrapper;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IntelligentUserManagerManagementServlet extends HttpServlet {
    private static final long serialVersionUID = -5623574103725530973L;

    private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerManagementServlet.class);
    /**
     * Formats the timestamps in the plain-text oldest-user report. SimpleDateFormat uses the JVM
     * default time zone unless one is set.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    private static SimpleDateFormat SDF_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    /**
     * Has no zone of its own. renderUserVM applies it to an instant already moved into Jira's
     * default zone, so the text shows that zone's wall-clock time.
     */
    private static final DateTimeFormatter DTF_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");



    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final WebSudoManager webSudoManager;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final XsrfTokenGenerator xsrfTokenGenerator;
    @ComponentImport
    private final XsrfTokenValidator xsrfTokenValidator;
    @ComponentImport
    private final TimeZoneManager timeZoneManager;

    private final PocketRepository pocketRepository;
    private final HelperTrialProcessing helperTrialProcessing;

    /**
     * Resolved once, when the class loads, through ComponentAccessor rather than injection. Only
     * the oldest-user report uses it.
     */
    private static final GroupManager groupManager = ComponentAccessor.getGroupManager();
    private static final I18nHelper i18Helper = ComponentAccessor.getI18nHelperFactory().getInstance(Locale.getDefault());

    /**
     * Read only by isJira8x to set the isJira8 template flag.
     */
    private final BuildUtilsInfo buildUtilsInfo;


    /**
     * These four fields are the last selection, shared by every request this servlet instance
     * handles. doPost writes them, and doGet reads them and writes some back. When a field is
     * null, getValue reads the stored DAO value instead. noof holds the page size as a string.
     */
    private String fromgroup= null;
    private String togroup= null;
    private String filtergroup= null;
    private String noof = null;



    @Inject
    public IntelligentUserManagerManagementServlet(PocketRepository pocketRepository
            , UserManager userManager
            , LoginUriProvider loginUriProvider
            , TemplateRenderer renderer
            , ApplicationProperties applicationProperties
            , WebSudoManager webSudoManager
            , XsrfTokenGenerator xsrfTokenGenerator
            , XsrfTokenValidator xsrfTokenValidator
            , TimeZoneManager timeZoneManager
            , HelperTrialProcessing helperTrialProcessing){
        this.pocketRepository = pocketRepository;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.xsrfTokenGenerator = xsrfTokenGenerator;
        this.xsrfTokenValidator = xsrfTokenValidator;
        this.timeZoneManager = timeZoneManager;
        this.helperTrialProcessing = helperTrialProcessing;


        // Looked up through ComponentAccessor instead of being a constructor parameter.
        this.buildUtilsInfo = ComponentAccessor.getComponent(BuildUtilsInfo.class);
        this.webSudoManager = webSudoManager;
    }

    /**
     * Handles the list, move and copy actions. It is synchronized because it updates the shared
     * selection fields, and concurrent requests would otherwise interleave those writes. Each
     * failed check redirects to login with the current URL as the return target. A missing
     * web-sudo session ends with a 403 response.
     */
    @RequiresXsrfCheck
    @Override
    protected synchronized void doPost(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException {

        try {

            // Parameters are read through this wrapper, while the security checks below are given
            // the raw request.
            XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper(request, applicationProperties);

            // The checks run in a fixed order: XSRF token, origin and referrer, admin user, then
            // input validation. All of them finish before web sudo is required, and the first
            // failure ends the request.
            if (!ServletHelper.doCheckXsrfToken(xsrfTokenValidator,request,response)){
                redirectToLogin(request,response);
                return;
            }
            if (!ServletHelper.doCheckOriginAndReferrer(applicationProperties.getBaseUrl(),request,response)){
                redirectToLogin(request,response);
                return;
            }

            UserKey userKey = userManager.getRemoteUserKey();
            if (userKey == null || !userManager.isAdmin(userKey)) {
                redirectToLogin(xssRequest,response);
                return;
            }

            if (!ServletHelper.doValidateInput(request,response)){
                redirectToLogin(request,response);
                return;
            }
            // Throws WebSudoSessionException when there is no valid web-sudo session. The catch at
            // the end of the method turns that into a 403.
            webSudoManager.willExecuteWebSudoRequest(xssRequest);


            String action = xssRequest.getParameter("action");

            // The license is checked only after authentication. An invalid license shows the
            // license page without the side-license option.
            if (!ConditionEvaluatorImpl.isLicenseValid()){
                renderLicenseErrorVM(response, false);
                return;
            }

            Map<String,Object> map = new HashMap<String,Object>();

            // In the list action, missing group parameters become empty strings, so the stored
            // values are never null.
            if ("list".equals(action)){
                String fromGroup = "";
                if (xssRequest.getParameter("fromgroup")!=null){
                    fromGroup=xssRequest.getParameter("fromgroup");
                }
                String toGroup= "";
                if (xssRequest.getParameter("togroup")!=null){
                    toGroup=xssRequest.getParameter("togroup");
                }
                String filterGroup= "";
                if (xssRequest.getParameter("filtergroup")!=null){
                    filterGroup=xssRequest.getParameter("filtergroup");
                }
                // The page size defaults to 10. A non-numeric value such as "abc" throws inside
                // parseInt and also falls back to 10.
                int noof = 10;
                try{
                    if (xssRequest.getParameter("noof")!=null){
                        noof = Integer.parseInt(xssRequest.getParameter("noof"));
                    }
                }catch(Exception e){
                    noof=10;
                }

                // Persists the selection through DAO and updates the fields, so a later GET shows
                // the same groups and page size. The list always starts on page 1.
                fromgroup = setValue("fromgroup",fromGroup);
                togroup = setValue("togroup",toGroup);
                filtergroup = setValue("filtergroup",filterGroup);
                this.noof = setValue("noof",""+noof);

                Pagination<NavUserDTO> pagination = createPagination(fromgroup,filtergroup,1,noof);
                map.put("fromgroup",fromGroup);
                map.put("togroup",toGroup);
                map.put("filtergroup",filterGroup);
                // The value is non-null, so getValue returns it unchanged. For example, "25" goes
                // into the template as "25".
                map.put("noof",getValue("noof",""+noof));
                map.put("pagination",pagination);
                renderUserVM(response, map);
            }else if ("move".equals(action) || "copy".equals(action)){
                String[] selectedUsers = null;

                String fromGroup = "";
                if (xssRequest.getParameter("fromgroup")!=null){
                    fromGroup=xssRequest.getParameter("fromgroup");
                }
                String toGroup= "";
                if (xssRequest.getParameter("togroup")!=null){
                    toGroup=xssRequest.getParameter("togroup");
                }

                // Only the from and to groups are saved here. The filter group and page size keep
                // their earlier values, and the page size shown comes from the field or from DAO.
                fromgroup = setValue("fromgroup",fromGroup);
                togroup = setValue("togroup",toGroup);
                String res ="";
                boolean stopCopied = false;
                // When no user is selected, nothing is moved, and successMessage stays empty.
                if (xssRequest.getParameter("selUser")!=null){
                    selectedUsers= xssRequest.getParameterValues("selUser");
                    // Checks the trial limit for the target group against the number of selected
                    // users. If the trial is active and a warning is raised, the message is shown
                    // and no user is moved or copied.
                    TrialProcessing trialProcessing = helperTrialProcessing.exceedLimitByCopyUsers2DisabledGroups(toGroup,selectedUsers.length);
                    if (trialProcessing.isTrial() && trialProcessing.isWarning()) {
                        map.put("trialErrorMessages",HelperTrialProcessing.getMessageForManagementOperation(trialProcessing));
                        stopCopied = true;
                    }

                    if (!stopCopied) {
                        // The returned text is shown as successMessage on the re-rendered page.
                        res = IntelligentUserManagerHelper.moveUsersInListFromGroupToGroup(selectedUsers,fromGroup,toGroup,"move".equals(action));
                    }

                }

                map.put("fromgroup",getValue("fromgroup",fromGroup));
                map.put("togroup",getValue("togroup",toGroup));
                map.put("noof", getValue("noof", this.noof));
                map.put("successMessage",res);

                renderUserVM(response, map);
            }else{
                // An unknown or missing action renders the page with only the token, time and
                // version entries that renderUserVM adds.
                renderUserVM(response, map);
            }


        }
        catch(WebSudoSessionException wes) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }

    }



    /**
     * Chooses among three outputs by parameter: "sl" gives the side-license page, "oldest" gives
     * the plain-text report, and anything else gives the main page. It has no XSRF or origin
     * checks. A web-sudo failure is logged and handed to enforceWebSudoProtection, which handles
     * the response.
     */
    @Override
    protected synchronized void doGet(HttpServletRequest request,
                         HttpServletResponse response)
            throws ServletException, IOException {

        try {

            XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper(request, applicationProperties);

            UserKey userKey = userManager.getRemoteUserKey();
            if (userKey == null || !userManager.isAdmin(userKey)) {
                redirectToLogin(xssRequest,response);
                return;
            }

            webSudoManager.willExecuteWebSudoRequest(xssRequest);
            // The side-license page is served before the license check, so it is reachable while
            // the license is invalid. Otherwise the flag records whether a side license is stored.
            boolean showSideLicense = xssRequest.getParameter("sl")!=null;
            if (showSideLicense){
                renderSideLicenseVM(response);
                return;
            }else{
                showSideLicense = !"".equals(DAO.getSideLicense());
            }

            if (!ConditionEvaluatorImpl.isLicenseValid()){
                renderLicenseErrorVM(response, showSideLicense);
                return;
            }

            if (xssRequest.getParameter("oldest")!=null){
                // Group names are stored comma-separated, and empty entries such as the middle of
                // "a,,b" are skipped. If nothing is stored, the loop does not run and the fallback
                // message is written.
                String group =  DAO.getIUMGroups();
                String [] enableGroupNames = group!=null?group.split(","):null;

                StringBuffer sb = new StringBuffer();
                boolean found = false;

                for (int i=0;enableGroupNames!=null && i<enableGroupNames.length;i++) {
                    if (enableGroupNames[i] !=null && enableGroupNames[i].length()>=1){
                        Group testGroup = groupManager.getGroup(enableGroupNames[i]);
                        // Takes at most 10 users per group. Each group adds a header with the
                        // configured duration and the number found.
                        List<OldestUser> oldestUserList  = IntelligentUserManagerHelper.getOldestUser(testGroup,null,10);
                        String separator = "\n";
                        sb.append(separator).append("Analyse Group "+enableGroupNames[i]).append("  for duration ").
                                append(DAO.getDuration()).append(separator).append(" Found at least  "+oldestUserList.size()).append(separator);
                        // found becomes true if any group has users. When none do, only the
                        // fallback message is written, and the per-group headers are discarded.
                        if (oldestUserList.size()>0) {
                            found =true;
                            sb.append(oldestUserList.stream()
                                    .map( oUser -> (oUser.getUser().getUsername()+" - "+ SDF.format(oUser.getTimeStamp())))
                                    .collect(Collectors.joining(separator)));
                        }
                        sb.append(separator);
                    }
                }

                response.setContentType("text/plain");
                if (found) {
                    response.getWriter().write(sb.toString());
                }else{
                    response.getWriter().write("No Oldest User found for Group(s) "+group);
                }

                return;
            }

            Map<String,Object> map = new HashMap<String,Object>();
            // Restores the last selection from the fields, or from DAO when a field is null.
            map.put("fromgroup",getValue("fromgroup",fromgroup));
            map.put("togroup",getValue("togroup",togroup));
            map.put("filtergroup",getValue("filtergroup",filtergroup));
            map.put("noof", getValue("noof", noof));

            // With "list", the page and size come from the request. Otherwise the first 10 users
            // of the stored from group are shown, but only when that group is not empty.
            if (xssRequest.getParameter("list")!=null){
                Pagination<NavUserDTO> pagination = createPagination(xssRequest);
                map.put("pagination",pagination);
            }else {
                // Writes the resolved values back, so later requests skip the DAO lookup.
                this.fromgroup = getValue("fromgroup",fromgroup);
                this.filtergroup = getValue("filtergroup",filtergroup);

                if (!StringUtils.isEmpty(fromgroup)){
                    Pagination<NavUserDTO> pagination = createPagination(fromgroup,filtergroup,1,10);
                    map.put("pagination",pagination);
                }
            }

            renderUserVM(response,map);
        }
        catch(WebSudoSessionException wes) {
            LOG.error("WebSudoSessionException "+wes.getMessage(),wes);
            webSudoManager.enforceWebSudoProtection(request, response);
        }



    }


    /**
     * Takes the groups from the fields or DAO, not from the request. A page or size that is
     * missing or not a number falls back to 1 and 10.
     */
    private Pagination<NavUserDTO> createPagination(ServletRequestWrapper xssRequest){
        String fromGroup = getValue("fromgroup",fromgroup);
        String filterGroup = getValue("filtergroup",filtergroup);
        int page = 1;
        int pageSize = 10;
        try {
            if (xssRequest.getParameter("page")!=null){
                page = Integer.parseInt(xssRequest.getParameter("page"));
            }
        }catch(Exception e){
            page=1;
        }

        try {
            if (xssRequest.getParameter("noof")!=null){
                pageSize=Integer.parseInt(xssRequest.getParameter("noof"));
            }
        }catch(Exception e){
            pageSize=10;
        }
        return createPagination(fromGroup,filterGroup,page,pageSize);
    }

    /**
     * The offset is (page-1)*pageSize; for example, page 3 with size 10 reads from offset 20. The
     * page count rounds up: 25 users at size 10 give 2 + 1 = 3 pages, and 0 users give 0 pages.
     */
    private Pagination<NavUserDTO> createPagination(String fromGroup, String filterGroup, int page, int pageSize){

        List<NavUserDTO> navUsers = pocketRepository.getOldestUsers(fromGroup, filterGroup, (page-1)*pageSize, pageSize);
        long countUsers = pocketRepository.countOldestUsers(fromGroup, filterGroup);
        // number of pages, rounded up
        int pageCount = (int)((countUsers/pageSize)+ (countUsers % pageSize != 0 ?1:0));

        return new Pagination<NavUserDTO>(navUsers, page, pageSize, pageCount);
    }



    /**
     * Renders the license error page with a fresh XSRF token. showSideLicense controls whether the
     * side-license option is offered.
     */
    private void renderLicenseErrorVM(HttpServletResponse response, boolean showSideLicense) throws IOException {
        Map<String, Object> context = new HashMap<String, Object>();

        response.setContentType("text/html;charset=utf-8");
        context.put("showSideLicense",showSideLicense);
        context.put("baseurl", applicationProperties.getBaseUrl());
        String token = xsrfTokenGenerator.generateToken();
        context.put("atl_token", token);

        renderer.render("templates/checklicense_IUM.vm", context, response.getWriter());
    }


    /**
     * Every main-page path ends here. It adds the version flag, a new XSRF token, the current time
     * formatted in Jira's default zone, and that zone's id.
     */
    private void renderUserVM(HttpServletResponse response, Map<String, Object> context)
            throws IOException {


        context.put("isJira8", isJira8x());
        String token = xsrfTokenGenerator.generateToken();
        context.put("atl_token", token);

        // The displayed time and the zone name are computed from two separate now() calls in the
        // same zone.
        Instant now = Instant.now();
        TimeZone jiraTimeZone = timeZoneManager.getDefaultTimezone();
        ZonedDateTime zonedNow = ZonedDateTime.now(jiraTimeZone.toZoneId());
        context.put("serverTime",DTF_UTC.format(now.atZone(jiraTimeZone.toZoneId())));
        context.put("timeZoneName",zonedNow.getZone().toString());

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/user_IUM.vm", context, response.getWriter());
    }

    private void forceToLogin(HttpServletRequest request, HttpServletResponse response) throws
            IOException {
        URI origin = getUri(request);
        request.getSession().invalidate();
        response.sendRedirect(loginUriProvider.getLoginUri(origin).toASCIIString());
    }

    /**
     * Sends the user to the login page, with the full current URL as the place to return to
     * afterwards.
     */
    private void redirectToLogin(HttpServletRequest request,
                                 HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the URL the browser requested. The query string is appended when present, for
     * example ".../servlet?list=1".
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?").append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Shows the stored side license in its own template, with an XSRF token for the form.
     */
    private void renderSideLicenseVM(HttpServletResponse response)  throws IOException{
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("sideLicense", DAO.getSideLicense());
        String token = xsrfTokenGenerator.generateToken();
        context.put("atl_token", token);
        response.setContentType("text/html;charset=utf-8");

        renderer.render("templates/sidelicense_IUM.vm", context, response.getWriter());

    }

    /**
     * Only null falls back to DAO. An empty string is returned as it is, so an empty saved
     * selection is not replaced.
     */
    public String getValue(String key,String currentVal){
        return currentVal==null? DAO.getValue(key):(currentVal);
    }
    /**
     * Stores null as an empty string and returns the stored value, so callers can assign the
     * result straight to a field.
     */
    public String setValue(String key,String value){
        if (value==null){
            value = "";
        }
        DAO.setValue(key,value);
        return value;
    }



    private boolean isEmpty(String contextPath) {
        return contextPath==null||contextPath.isEmpty();
    }

    /**
     * Looks only at the first version number. For example, [8, 20] gives true and [7, 13] gives
     * false, and a null or empty array gives false.
     */
    private boolean isJira8x(){
        int [] versions = buildUtilsInfo.getVersionNumbers();
        if (versions!=null && versions.length>0 && versions[0]>7){
            return true;
        }
        return false;
    }
}
