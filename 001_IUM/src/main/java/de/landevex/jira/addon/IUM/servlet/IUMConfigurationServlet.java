/*
 * Serves the add-on's admin configuration pages. A GET renders the admin, SAML, side-license or
 * license-error page, and a POST also stores the submitted settings before rendering. Both
 * handlers first require an admin remote user and announce a web-sudo request, and they fall back
 * to the web-sudo protection flow when the session is not elevated. Settings are written through
 * DAO.setValue under keys such as "IUMGroup" or "queueSize" and are cached in instance fields, so
 * getValue reaches DAO only while a field is still null. Both handlers are synchronized, so
 * requests that touch these shared cached fields run one at a time.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.service.impl.UserManagementServiceImpl;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This servlet allows configuration of the groups, queue size, duration, SAML settings and side license.
 */
@Component
public class IUMConfigurationServlet extends HttpServlet {
  private static final Logger log = LoggerFactory.getLogger(IUMConfigurationServlet.class);
  @ComponentImport
  private final UserManager userManager;
  @ComponentImport
  private final LoginUriProvider loginUriProvider;
  @ComponentImport
  private final TemplateRenderer renderer;
  @ComponentImport
  private PluginLicenseManager pluginLicenseManager;
  @ComponentImport
  private final PluginController pluginController;
  @ComponentImport
  private final WebSudoManager webSudoManager;
  @ComponentImport
  private final JiraAuthenticationContext jiraAuthenticationContext;

  private final UserManagementServiceImpl userManagementService;

  /**
   * Cached settings: null means not yet loaded, so getValue falls back to DAO for that key. After
   * a save each holds the stored string, for example comma-joined group names.
   */
  private String IUMGroup = null;
  private String IUMGroupDIS = null;
  private String duration = null;
  private String queueSize = null;
  /**
   * Cached side license; getSideLicense reloads it from DAO whenever it is null or empty.
   */
  private String sideLicense = null;
  private String samlIdp = null;
  private String samlMapping = null;

  /**
   * the constructor for this class, it creates the Servlet object.
   * @param pluginController the pluginController
   * @param userManager the userManager
   * @param loginUriProvider the loginUriProvider
   * @param renderer the renderer
   * @param pluginLicenseManager the pluginLicenseManager
   * @param webSudoManager the webSudoManager
   * @param jiraAuthenticationContext the jiraAuthenticationContext
   * @param userManagementService the userManagementService
   */
  @Inject
  public IUMConfigurationServlet(PluginController pluginController, UserManager userManager,
      LoginUriProvider loginUriProvider, TemplateRenderer renderer, PluginLicenseManager pluginLicenseManager,
      WebSudoManager webSudoManager, JiraAuthenticationContext jiraAuthenticationContext,
      UserManagementServiceImpl userManagementService) {
    this.userManager = userManager;
    this.loginUriProvider = loginUriProvider;
    this.renderer = renderer;
    this.pluginLicenseManager = pluginLicenseManager;
    this.pluginController = pluginController;
    this.webSudoManager = webSudoManager;
    this.jiraAuthenticationContext = jiraAuthenticationContext;
    this.userManagementService = userManagementService;
  }

  /**
   *
   * @param request     the request
   * @param response    the response
   * @throws IOException if during the rendering of a page an exception occurs
   */
  @Override
  protected synchronized void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    try {
      // check that current user is admin otherwise redirect to login page
      UserKey userKey = userManager.getRemoteUserKey();
      // A missing remote user or a non-admin is sent to login with the current URL as the return
      // target, and nothing is stored.
      if (userKey == null || !userManager.isAdmin(userKey)) {
        redirectToLogin(request, response);
        return;
      }

      // Throws WebSudoSessionException when the admin session lacks web sudo; the catch below then
      // enforces protection instead of handling the form.
      webSudoManager.willExecuteWebSudoRequest(request);

      String save = getParameter(request, "Save");
      final String action = getParameter(request, "action");
      String sideLicense = getParameter(request, "sideLicense");
      // Any sl parameter, whatever its value, selects the side-license form. This path runs before
      // the license check, so a side license can be entered even while the add-on license is
      // invalid.
      boolean showSideLicense = (request.getParameter("sl") != null); // parameter sl in URL
      if (showSideLicense) {
        // An empty submitted value clears both this servlet's cached copy and
        // ConditionEvaluatorImpl's copy before the empty string is stored.
        if ("".equals(sideLicense)) {
          deleteSideLicense();
          ConditionEvaluatorImpl.deleteSideLicense();
        }
        // The value, possibly empty, is persisted and cached here, and ConditionEvaluatorImpl is
        // told to refresh its side license before the entry page is shown again.
        DAO.updateSideLicense(sideLicense);
        setSideLicense(sideLicense);
        ConditionEvaluatorImpl.setSideLicense();
        renderSideLicenseVM(response);
        return;
      }
      // From here on, showSideLicense means a side license is stored; it only controls what the
      // templates display.
      showSideLicense = !"".equals(DAO.getSideLicense());

      if (!ConditionEvaluatorImpl.isLicenseValid()) {
        renderLicenseErrorVM(response, showSideLicense);
        return;
      }

      // The remove action passes the groupName parameter to the service and shows the returned
      // string as the page message.
      if ("remove".equals(action)) {
        final String res = userManagementService.disableAllUsersFromTheEnabledGroups(request.getParameter("groupName"));
        renderAdminVM(response, res, showSideLicense);
        return;
      } else if ("saml".equals(action)) {
        // A missing samlIdp or samlMapping parameter is stored as an empty string, so each SAML
        // post overwrites both keys.
        String samlIdp = "";
        if (request.getParameterValues("samlIdp") != null) {
          samlIdp = request.getParameter("samlIdp");
        }
        this.samlIdp = setValue("samlIdp", samlIdp);
        String samlMapping = "";
        if (request.getParameterValues("samlMapping") != null) {
          samlMapping = request.getParameter("samlMapping");
        }
        this.samlMapping = setValue("samlMapping", samlMapping);
        // renderSamlVM rereads both values from DAO, so the page shows what was just stored.
        renderSamlVM(response, "");
        return;
      }

      // The Save button's value is compared with the word for save in the logged-in user's
      // language, as returned by getI18nSave.
      if (getI18nSave().equals(save)) {

        String reportGroups = "";
        // Multi-select values are joined with commas, so groups a and b become "a,b". No selection
        // stores "", which renderAdminVM passes to the template as "" rather than as an array.
        if (request.getParameterValues("IUMGroup") != null) {
          reportGroups = String.join(",", request.getParameterValues("IUMGroup"));
        }

        String reportGroupsDIS = "";
        if (request.getParameterValues("IUMGroupDIS") != null) {
          reportGroupsDIS = String.join(",", request.getParameterValues("IUMGroupDIS"));
        }


        // Defaults to "10" when the field is absent; several values would be comma-joined like the
        // groups.
        String queueSize = "10";
        if (request.getParameterValues("queueSize") != null) {
          queueSize = String.join(",", request.getParameterValues("queueSize"));
        }

        IUMGroup = setValue("IUMGroup", reportGroups);
        IUMGroupDIS = setValue("IUMGroupDIS", reportGroupsDIS);
        this.queueSize = setValue("queueSize", queueSize);
        // A missing duration becomes "" through setValue, and renderAdminVM then shows it as 24.
        duration = request.getParameter("duration");
        duration = setValue("duration", duration);
      }

      // Reached after a save or after a post with no recognized action; the admin page is redrawn
      // from the cached values.
      renderAdminVM(response, "", showSideLicense);   // render UM again

    } catch (final WebSudoSessionException wes) {
      webSudoManager.enforceWebSudoProtection(request, response);
    }
  }

  /**
   *
   * @param request     the request
   * @param response    the response
   * @throws IOException if during the rendering of a page an exception occurs
   */
  @Override
  protected synchronized void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    try {
      // check that current user is admin otherwise redirect to login page
      UserKey userKey = userManager.getRemoteUserKey();
      if (userKey == null || !userManager.isAdmin(userKey)) {
        redirectToLogin(request, response);
        return;
      }

      webSudoManager.willExecuteWebSudoRequest(request);
      String action = request.getParameter("action");

      // Any sl parameter shows the side-license entry page and skips the license check.
      boolean showSideLicense = (request.getParameter("sl") != null);
      if (showSideLicense) {
        renderSideLicenseVM(response);
        return;
      }
      showSideLicense = !"".equals(DAO.getSideLicense());
      if (!ConditionEvaluatorImpl.isLicenseValid()) {
        renderLicenseErrorVM(response, !DAO.getSideLicense().isEmpty());
        return;
      }

      // Only action=saml selects the SAML page; any other or missing action shows the admin page.
      if (!"saml".equals(action)) {
        renderAdminVM(response, "", showSideLicense);
      } else {
        renderSamlVM(response, "");
      }
    } catch (final WebSudoSessionException wes) {
      webSudoManager.enforceWebSudoProtection(request, response);
    }
  }

  /**
   * Renders the license error page; showSideLicense is only passed through to the template.
   */
  private void renderLicenseErrorVM(HttpServletResponse response, boolean showSideLicense) throws IOException {
    Map<String, Object> context = new HashMap<>();
    response.setContentType("text/html;charset=utf-8");
    context.put("showSideLicense", showSideLicense);
    renderer.render("templates/checklicense_IUM.vm", context, response.getWriter());
  }

  /**
   * create a Velocity page and do the rendering - the page parameters are loaded in the method.
   * @param response the response
   * @param message any message to be shown on the velocity page
   * @throws IOException if during the rendering of a page an exception occurs
   */
  private void renderAdminVM(HttpServletResponse response, String message, boolean showSideLicense) throws IOException {
    Map<String, Object> context = new HashMap<>();
    String setting = getValue("IUMGroup", IUMGroup);
    // Each stored comma list is split into a String[] for the template, so "a,b" gives {"a","b"}.
    // An empty setting is passed as "" rather than as an empty array.
    Object work = (setting.isEmpty()) ? "" : setting.split(",");
    context.put("IUMGroupArray", work);
    setting = getValue("IUMGroupDIS", IUMGroupDIS);
    work = (setting.isEmpty()) ? "" : setting.split(",");
    context.put("IUMGroupDISArray", work);
    context.put("showSideLicense", showSideLicense);
    setting = getValue("queueSize", queueSize);
    work = (setting.isEmpty()) ? "" : setting.split(",");
    context.put("queueSizeArray", work);
    // Unlike the other settings, duration is written back into its field, so the DAO value stays
    // cached after the first render. An empty duration is shown as 24.
    duration = getValue("duration", duration);
    context.put("duration", ((duration.isEmpty()) ? "24" : duration));
    context.put("message", message);
    // The enhanced key is set only when ConditionEvaluatorImpl holds a side license, and it is
    // true when that license's app key contains Enhanced; otherwise the key is absent from the
    // context.
    if (ConditionEvaluatorImpl.getSideLicense() != null) {
      // enhanced UM
      context.put("enhanced", ConditionEvaluatorImpl.getSideLicense().getAppKey().contains("Enhanced"));
    }
    response.setContentType("text/html;charset=utf-8");
    renderer.render("templates/admin_IUM.vm", context, response.getWriter());
  }

  /**
   * Always rereads samlIdp and samlMapping from DAO and overwrites the cached fields, whereas
   * getValue prefers the cache.
   */
  private void renderSamlVM(HttpServletResponse response, String message) throws IOException {
    Map<String, Object> context = new HashMap<>();

    samlIdp = DAO.getSamlIdp();
    samlMapping = DAO.getSamlMapping();

    context.put("samlIdp", samlIdp);
    context.put("samlMapping", samlMapping);
    context.put("showSideLicense", !DAO.getSideLicense().isEmpty());
    renderer.render("templates/SAML_IUM.vm", context, response.getWriter());
  }

  /**
   * Redirect to the JIRA login page with a return URL back to the page being requested
   * @param request the request
   * @param response the response
   * @throws IOException if during the rendering of a page an exception occurs
   */
  private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
  }

  /**
   * Retrieve the URI for this request.
   * @param request the request
   * @return the URI representing the request
   */
  private URI getUri(final HttpServletRequest request) {
    // Appends the query string so that login returns to the same URL with its parameters, for
    // example .../config?sl=1.
    StringBuffer builder = request.getRequestURL();
    if (request.getQueryString() != null) {
      builder.append("?");
      builder.append(request.getQueryString());
    }
    return URI.create(builder.toString());
  }

  /**
   * Looks up the translation of common.words.save for the logged-in user; any exception yields an
   * empty string.
   */
  private String getI18nSave() {
    try {
      final ApplicationUser user = this.jiraAuthenticationContext.getLoggedInUser();
      final I18nHelper instance = ComponentAccessor.getI18nHelperFactory().getInstance(user);
      return instance.getText("common.words.save");
    } catch (final Exception e) {
      return "";
    }
  }

  private void renderSideLicenseVM(final HttpServletResponse response) throws IOException {
    final Map<String, Object> context = new HashMap<>();

    // The license text comes through the cache in getSideLicense, while showSideLicense reads DAO
    // directly.
    context.put("sideLicense", getSideLicense());
    context.put("showSideLicense", !DAO.getSideLicense().isEmpty());

    response.setContentType("text/html;charset=utf-8");
    renderer.render("templates/license_entry_page.vm", context, response.getWriter());
  }

  /**
   * Returns the cached value when it is non-null, otherwise DAO's stored value for key; an empty
   * cached string still wins over DAO.
   */
  public String getValue(String key, String currentVal) {
    return (currentVal == null) ? DAO.getValue(key) : currentVal;
  }

  /**
   * Stores the value under key, mapping null to "", and returns what was stored so callers can
   * cache it.
   */
  public String setValue(String key, String value) {
    if (value == null) {
      value = "";
    }
    DAO.setValue(key, value);
    return value;
  }

  private boolean isEmpty(String contextPath) {
    return ((contextPath == null) || contextPath.isEmpty());
  }

  /**
   * A null or empty cache triggers a reload from DAO, so after deleteSideLicense the next call
   * reads DAO again.
   */
  public String getSideLicense() {
    if ((this.sideLicense == null) || this.sideLicense.isEmpty()) {
      this.sideLicense = DAO.getSideLicense();
    }

    return this.sideLicense;
  }

  public void setSideLicense(String sideLicense) {
    this.sideLicense = sideLicense;
  }

  /**
   * Clears only the cached copy; the persistent value is changed by the caller through DAO.
   */
  public void deleteSideLicense() {
    this.sideLicense = "";
  }

  /**
   * Missing parameters become "", so callers can compare with equals without null checks.
   */
  private String getParameter(final HttpServletRequest request, final String parameter) {
    return (request.getParameter(parameter) != null) ? request.getParameter(parameter) : "";
  }

}
