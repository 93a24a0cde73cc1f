/*
 * Serves the user management page. A GET shows the empty form or, with an oldest parameter, a
 * plain-text report on the oldest user of the last stored from-group. A POST lists a group's
 * users, or moves or copies selected users between groups, through UserManagementServiceImpl. Both
 * handlers require an admin remote user and a web-sudo session and check the add-on license before
 * doing any work. Form values are persisted through DAO.setValue under keys such as fromgroup,
 * togroup, filtergroup and noof and are cached in instance fields, so the GET form is prefilled
 * with the last filter and list size.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.UserDto;
import de.landevex.jira.addon.IUM.service.impl.UserManagementServiceImpl;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A servlet allowing the user to perform user management operations:
 * <ul>
 *   <li>List the users of a group.</li>
 *   <li>Copy or move selected users between groups.</li>
 *   <li>Display the oldest user of the last used group.</li>
 * </ul>
 */
@Component
public class UserManagementServlet extends HttpServlet 
{
  private static final Logger log = LoggerFactory.getLogger(UserManagementServlet.class);
  @ComponentImport
  private final UserManager userManager;
  @ComponentImport
  private final LoginUriProvider loginUriProvider;
  @ComponentImport
  private final TemplateRenderer renderer;
  @ComponentImport
  private final PluginLicenseManager pluginLicenseManager;
  @ComponentImport
  private final PluginController pluginController;
  @ComponentImport
  private final WebSudoManager webSudoManager;

  /**
   * Looked up once when the class loads and shared by all instances.
   */
  private static final UserUtil userUtil = ComponentAccessor.getUserUtil(); 
  private static final GroupManager groupManager = ComponentAccessor.getGroupManager();
  private final UserManagementServiceImpl userManagementService;

  /**
   * Last submitted form values, persisted via setValue; size holds the list length as text and
   * starts at "10".
   */
  private String fromgroup = null;
  private String togroup = null;
  private String filtergroup = null;
  private String size = "10";

  @Inject
  public UserManagementServlet(PluginController pluginController, UserManager userManager,
      LoginUriProvider loginUriProvider, TemplateRenderer renderer, PluginLicenseManager pluginLicenseManager,
      WebSudoManager webSudoManager, UserManagementServiceImpl userManagementService) {
    this.userManager = userManager;
    this.loginUriProvider = loginUriProvider;
    this.renderer = renderer;
    this.pluginLicenseManager = pluginLicenseManager;
    this.pluginController = pluginController;
    this.webSudoManager = webSudoManager;

    this.userManagementService = userManagementService;
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    try {
      final UserKey userKey = userManager.getRemoteUserKey();

      // check that current user is admin otherwise redirect to login page
      if (userKey == null || !userManager.isAdmin(userKey)) {
        redirectToLogin(request, response);
        return;
      }
      // A session without web sudo ends in a 403 from the catch below, rather than the web-sudo
      // prompt that doGet uses.
      webSudoManager.willExecuteWebSudoRequest(request);

      final String action = getParameter(request, "action");

      // complain if not licensed
      if (!ConditionEvaluatorImpl.isLicenseValid()) {
        renderLicenseErrorVM(response, false);
        return;
      }

      final Map<String, Object> attributes = Maps.newHashMap();
      boolean showSideLicense = (DAO.getSideLicense().isEmpty())? false : true;

      final String fromGroup = getParameter(request, "fromgroup");
      final String toGroup = getParameter(request, "togroup");

      // Both groups are stored on every post, whatever the action, and missing parameters are
      // stored as "".
      fromgroup = setValue("fromgroup", fromGroup);
      togroup = setValue("togroup", toGroup);

      if ("list".equals(action)) {
        final String filterGroup = getParameter(request, "filtergroup");
        int size = 10;
        // noof defaults to 10 when it is absent or empty; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if (!Strings.isNullOrEmpty(request.getParameter("noof"))) {
          size = Integer.parseInt(request.getParameter("noof"));
        }

        filtergroup = setValue("filtergroup", filterGroup);
        // The count is stored back as text, so 25 is saved as "25" under noof and cached in size.
        this.size = setValue("noof", "" + size);

        // Uses the cached fromgroup and filtergroup just stored, which equal the request values.
        final List<UserDto> users = this.userManagementService.getAllSortedUserListFromGroup(fromgroup, filtergroup);
        // Listed users who belong to either of these two fixed groups are flagged with setIsAdmin,
        // so the template can mark them.
        final Collection<ApplicationUser> admins = userUtil.getAllUsersInGroupNames(Arrays.asList("jira-administrators", "system-administrators"));

        for (UserDto userDto : users) {
          if (admins.contains(userDto.getUser())) {
            userDto.setIsAdmin(true);
          }
        }
        attributes.put("fromgroup", fromGroup);
        attributes.put("togroup", toGroup);
        attributes.put("filtergroup", filterGroup);
        // getValue simply returns the passed string here, because it is never null.
        attributes.put("noof", getValue("noof", "" + size));

        attributes.put("users", users);
        // Echoed raw from the request; null if the parameter is absent.
        attributes.put("size", request.getParameter("size"));

      } else if ("move".equals(action) || "copy".equals(action)) {
        String res = "";

        // Without selected users nothing is moved and the message stays empty.
        if (request.getParameter("selUser") != null) {
          final String[] selectedUsers = request.getParameterValues("selUser");
          // The last argument is true for move and false for copy; the service's result string
          // becomes the page message.
          res = UserManagementServiceImpl.moveUsersInListFromGroupToGroup(selectedUsers, fromGroup, toGroup, "move".equals(action));
        }

        attributes.put("fromgroup", getValue("fromgroup", fromGroup));
        attributes.put("togroup", getValue("togroup", toGroup));
        attributes.put("filtergroup", getParameter(request, "filtergroup"));
        // noof reuses the cached size from the last list action, or "10" before any list.
        attributes.put("noof", getValue("noof", this.size));
        attributes.put("size", request.getParameter("size"));
        attributes.put("message", res);
      }

      attributes.put("showSideLicense", showSideLicense);

      // Any other or missing action renders the page with only showSideLicense set.
      renderUserVM(response, attributes);

    } catch (final WebSudoSessionException wes) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }

  /**
   *
   * @param request     the request
   * @param response    the response
   * @throws IOException if during the rendering of a page an exception occurs
   */
  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

    try {
      final UserKey userKey = userManager.getRemoteUserKey();

      // check that current user is admin otherwise redirect to login page
      if (userKey == null || !userManager.isAdmin(userKey)) {
        redirectToLogin(request, response);
        return;
      }
      webSudoManager.willExecuteWebSudoRequest(request);

      // Any sl parameter shows the side-license page before the license check runs.
      boolean showSideLicense = (request.getParameter("sl") != null);
      if (showSideLicense) {
        renderSideLicenseVM(response);
        return;
      }
      showSideLicense = !"".equals(DAO.getSideLicense());
      if (!ConditionEvaluatorImpl.isLicenseValid()) {
        renderLicenseErrorVM(response, showSideLicense);
        return;
      }
      final String oldest = request.getParameter("oldest");
      if (oldest == null) {  // no parameter oldest found

        final Map<String, Object> attributes = new HashMap<>();
        attributes.put("fromgroup", "");
        // The form is prefilled with the cached filter group and list size, which are loaded from
        // DAO while the cache is still null; fromgroup always starts blank.
        attributes.put("filtergroup", getValue("filtergroup", filtergroup));
        attributes.put("noof", getValue("noof", size));
        attributes.put("size", "10");
        attributes.put("showSideLicense", showSideLicense);

        renderUserVM(response, attributes);
      } else {  // list oldest user in the (last) group saved into fromgroup

        final UserKey currentUserKey = userManager.getRemoteUserKey();
        final ApplicationUser currentUser = userUtil.getUserByKey(currentUserKey.getStringValue());
        // The report uses the group last stored under fromgroup by a POST, read directly from DAO.
        final String theGroup = getValue("fromgroup", null);
        final Group testGroup = groupManager.getGroup(theGroup);

        final UserDto userDto = UserManagementServiceImpl.getOldestUser(testGroup, currentUser);
        response.setContentType("text/plain");
        // lastLogin is taken for the requesting admin, not for the oldest user that was found.
        final long lastLogin = UserManagementServiceImpl.getLastLoginFromUser(currentUser);

        // A null result, or a result without a user, produces the not-found line instead.
        if ((userDto != null) && (userDto.getUser() != null)) {
          response.getWriter().write("Oldest User for Group " + theGroup + " ="
              + userDto.getUser().getUsername() + " last login was "
              + lastLogin + " oldestTs=" + userDto.getTs());
        } else {
          response.getWriter().write("No Oldest User found for Group " + theGroup);
        }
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
   * create a Velocity page and do the rendering with the given page parameters.
   * @param response the response
   * @param context the page parameters
   * @throws IOException if during the rendering of a page an exception occurs
   */
  private void renderUserVM(final HttpServletResponse response, final Map<String, Object> context) throws IOException {

    response.setContentType("text/html;charset=utf-8");
    renderer.render("templates/user_management_page.vm", context, response.getWriter());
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
    StringBuffer builder = request.getRequestURL();
    if (request.getQueryString() != null) {
      builder.append("?");
      builder.append(request.getQueryString());
    }
    return URI.create(builder.toString());
  }

  /**
   * Renders the side-license template with an empty context.
   */
  private void renderSideLicenseVM(final HttpServletResponse response) throws IOException {
    final Map<String, Object> context = new HashMap<>();

    response.setContentType("text/html;charset=utf-8");
    renderer.render("templates/sidelicense_IUM.vm", context, response.getWriter());
  }

  /**
   * Returns the cached value when it is non-null, otherwise DAO's stored value for key.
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
   * Missing parameters become "", so equals comparisons need no null check.
   */
  private String getParameter(final HttpServletRequest request, final String parameter) {
    return (request.getParameter(parameter) != null) ? request.getParameter(parameter) : "";
  }

  /**
   * Same lookup, but with a caller-chosen fallback instead of "".
   */
  private String getParameter(final HttpServletRequest request, final String parameter, final String defaultValue) {
    return (request.getParameter(parameter) != null) ? request.getParameter(parameter) : defaultValue;
  }

}
