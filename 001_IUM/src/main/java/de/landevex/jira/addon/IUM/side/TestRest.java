/*
 * Exposes a set of independent GET endpoints that inspect and change this add-on's state inside
 * Jira. They report application access, license roles and group memberships, and list navigation
 * and view-history records. They also create batches of users and groups, switch the add-on's log
 * level, and read or write plugin settings. Other endpoints emit analytical events, query license
 * analytics and change an identity-provider config. Most endpoints read query parameters, fetch a
 * repository or service, and turn each record into a string with the shared SDF formatter. Shared
 * state lives in static fields, in the DAO settings and in the side license held by
 * ConditionEvaluatorImpl.
 */
package de.landevex.jira.addon.IUM.side;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.JiraEvent;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.authentication.api.config.IdpConfig;
import com.atlassian.plugins.authentication.api.config.IdpConfigService;
import com.atlassian.plugins.authentication.api.config.oidc.OidcConfig;
import com.atlassian.sal.api.user.UserManager;

import de.landevex.jira.addon.IUM.analytical.ChartRepository;
import de.landevex.jira.addon.IUM.analytical.CounterActionDTO;
import de.landevex.jira.addon.IUM.analytical.CounterActionEvent;
import de.landevex.jira.addon.IUM.analytical.CounterActionEventType;
import de.landevex.jira.addon.IUM.analytical.LicenseAnalyticalService;
import de.landevex.jira.addon.IUM.analytical.LicenseTierDTO;
import de.landevex.jira.addon.IUM.analytical.ServiceMarkerType;
import de.landevex.jira.addon.IUM.analytical.UserActionEvent;
import de.landevex.jira.addon.IUM.analytical.UserActionEventType;
import de.landevex.jira.addon.IUM.analytical.UserActivity;
import de.landevex.jira.addon.IUM.analytical.UserAnalyticalDTO;
import de.landevex.jira.addon.IUM.analytical.UserReference;
import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;
import de.landevex.jira.addon.IUM.impl.OldestUser;
import de.landevex.jira.addon.IUM.impl.PublisherHelper;
import de.landevex.jira.addon.IUM.job.ProcessResult;
import de.landevex.jira.addon.IUM.model.IUMAlert;
import de.landevex.jira.addon.IUM.model.IUMAlertDTO;
import de.landevex.jira.addon.IUM.model.NavUser;
import de.landevex.jira.addon.IUM.model.NavUserDTO;
import de.landevex.jira.addon.IUM.model.UserHistoryDTO;
import de.landevex.jira.addon.IUM.repository.ConfigRepository;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.repository.NavUserRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;
import de.landevex.jira.addon.IUM.utils.DateUtil;
import de.landevex.jira.addon.IUM.utils.ParseUtil;
import de.landevex.jira.addon.IUM.utils.ReflectionUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRest {

  /**
   * Log4j's level for the "de.landevex.jira.addon.IUM" logger hierarchy, set by /log and /log2,
   * decides whether the LOG.isDebugEnabled() branches below run.
   */
  private static final Logger LOG = LoggerFactory.getLogger(TestRest.class);

  @ComponentImport
  private final UserManager userManager;

  @ComponentImport
  private final UserService userService;
  
  @ComponentImport
  private final IssueManager issueManager;
  
  @ComponentImport
  private final ProjectManager projectManager;
  /**
   * Resolved through ComponentAccessor when the instance is created, not injected; /role2, /role3
   * and /users use it to turn a username into an ApplicationUser.
   */
  private com.atlassian.jira.user.util.UserManager userManagerJira = ComponentAccessor.getUserManager() ;
  /**
   * Filled from ComponentAccessor in the constructor rather than from a constructor parameter.
   */
  private final I18nHelper i18nHelper;
  
  @ComponentImport
  private final AvatarService avatarService;
  
  @ComponentImport
  private final PermissionManager permissionManager;
  
  @ComponentImport
  private final ApplicationRoleManager applicationRoleManager;
  
  @ComponentImport
  private final ApplicationAuthorizationService applicationAuthorizationService;
  
  @ComponentImport
  private final JiraAuthenticationContext jiraAuthenticationContext;
  
  @ComponentImport
  private final IdpConfigService idpConfigService;
  
  /**
   * Built once at class load with the JVM default locale, so /prop returns texts in that locale
   * whatever the caller's language is.
   */
  private static final I18nHelper i18Helper = ComponentAccessor.getI18nHelperFactory().getInstance(Locale.getDefault());
  private final IUMAlertRepository iumAlertRepository;
  private final HelperTrialProcessing helperTrialProcessing;
  
  private final ChartRepository  chartRepository;
  private final LicenseAnalyticalService licenseAnalyticalService;
  private final ConfigRepository configRepository;  
  
  /**
   * Static and resolved at class load, so every instance and every request share the same
   * GroupManager.
   */
  private static final GroupManager groupManager = ComponentAccessor.getGroupManager() ;
  
  /**
   * Shared by every endpoint that renders a timestamp; the pattern gives output such as
   * "2000-01-31 13:05:09" with a 24-hour clock.
   */
  private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  

  /**
   * Stores the injected components; PermissionManager, AvatarService, IssueManager and
   * ProjectManager are kept here but none of the endpoints shown calls them.
   */
  public TestRest(UserManager userManager
      , UserService userService
      , IssueManager issueManager
      , ProjectManager projectManager
      , PermissionManager permissionManager
      , ApplicationRoleManager applicationRoleManager
      , ApplicationAuthorizationService applicationAuthorizationService
      , JiraAuthenticationContext jiraAuthenticationContext
      , AvatarService avatarService
      , IdpConfigService idpConfigService
      , IUMAlertRepository iumAlertRepository
      , HelperTrialProcessing helperTrialProcessing
      , ChartRepository chartRepository
      , LicenseAnalyticalService licenseAnalyticalService
      , ConfigRepository configRepository)
    {
    this.userManager = userManager;
    this.userService = userService;
    this.issueManager = issueManager;
    this.projectManager = projectManager;
    this.idpConfigService = idpConfigService;
    this.iumAlertRepository = iumAlertRepository;
    this.helperTrialProcessing = helperTrialProcessing;
    this.chartRepository = chartRepository;
    this.licenseAnalyticalService = licenseAnalyticalService;
    this.configRepository = configRepository;
    this.i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
    this.permissionManager = permissionManager;
    this.applicationRoleManager = applicationRoleManager;
    this.applicationAuthorizationService = applicationAuthorizationService;
    this.jiraAuthenticationContext = jiraAuthenticationContext;
    this.avatarService = avatarService;
  }
  
  @Path("/role")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getApplicationRole4Group(@Context HttpServletRequest request) {
    // Read from the raw request, so a missing "group" parameter passes null on to the helper.
    String group = request.getParameter("group");
    
    List<List<String>> retVal = new ArrayList<>();
    
    // Asks for the first 1000 users of the group, from offset 0, with an empty filter group; each
    // OldestUser pairs a user with a millisecond timestamp ts.
    List<OldestUser> users = IntelligentUserManagerHelper.getSortedUserListFromGroup(group,  0, 1000,"");
    // Each row holds, in order: name, raw ts in milliseconds, active flag, ts formatted by SDF,
    // then three "key=value" flags for Software, Service Desk and Core access.
    for (OldestUser ouser : users) {
      List<String> uList = new ArrayList<>();
      
      uList.add(ouser.getUser().getName());
      uList.add(String.valueOf(ouser.ts));
      uList.add(String.valueOf(ouser.getUser().isActive()));
      uList.add(SDF.format(new Date(ouser.ts.longValue())));
      
      // canUseApplication answers whether the user may use the application now, which can differ
      // from plain group membership; /role3 returns the same three checks keyed by application
      // key.
      boolean canUseSoftwareAccess = applicationAuthorizationService.canUseApplication(ouser.getUser(), ApplicationKeys.SOFTWARE);
      boolean canUseServiceDeskAccess = applicationAuthorizationService.canUseApplication(ouser.getUser(), ApplicationKeys.SERVICE_DESK);
      boolean canUseCoreAccess = applicationAuthorizationService.canUseApplication(ouser.getUser(), ApplicationKeys.CORE);
      
      uList.add("canUseSoftwareAccess=" + String.valueOf(canUseSoftwareAccess));
      uList.add("canUseServiceDeskAccess=" + String.valueOf(canUseServiceDeskAccess));
      uList.add("canUseCoreAccess=" + String.valueOf(canUseCoreAccess));
      
      
      retVal.add(uList);
    }

    return Response.ok(retVal).build();
  }
  
  @Path("/role2")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getApplicationRole2(@Context HttpServletRequest request) {
    // Stays null when "username" is missing or unknown; the response is then an empty JSON object,
    // not an error.
    ApplicationUser user = null;
    
    String username = request.getParameter("username");
    if (username != null) {
      user = userManagerJira.getUserByName(username);
    }
    
    Map<String, List<String>> retVal = new HashMap<>();
    if (user != null) {
      // Only roles whose license seats this user takes up are returned, not every role the user
      // could reach.
      Set<ApplicationRole> applicationRoles = applicationRoleManager.getOccupiedLicenseRolesForUser(user);
      
      for(ApplicationRole applicationRole : applicationRoles){
        if (LOG.isDebugEnabled()) {
          LOG.debug("applicationRole[" + username + "]= " + String.valueOf(applicationRole.getKey()));
        }
        // Maps the role key, for example "jira-software", to the names of the groups that grant
        // that role.
        List<String> groups = applicationRole.getGroups().stream().map(group -> group.getName()).collect(Collectors.toList());
        retVal.put(applicationRole.getKey().value(), groups);
      }      
    }

    return Response.ok(retVal).build();
  }
  
  @Path("/role3")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getApplicationRole3(@Context HttpServletRequest request) {
    // Collects five sections in one map: can-use flags, occupied license roles, all application
    // roles, the user's group names and member counts for the add-on's configured groups.
    ApplicationUser user = null;
    
    String username = request.getParameter("username");
    
    Map retVal = new HashMap<>();
    // The echoed username is always present; every other section is added only when the user
    // resolves.
    retVal.put("username", username);

    Map retValCanUse = new HashMap<>();
    Map retValLic = new HashMap<>();
    Map retValRole = new HashMap<>();
    Map retValGroup = new HashMap<>();
    
    if (username != null) {
      user = userManagerJira.getUserByName(username);
    }

    if (user != null) {
      boolean canUseSoftwareAccess = applicationAuthorizationService.canUseApplication(user, ApplicationKeys.SOFTWARE);
      boolean canUseServiceDeskAccess = applicationAuthorizationService.canUseApplication(user, ApplicationKeys.SERVICE_DESK);
      boolean canUseCoreAccess = applicationAuthorizationService.canUseApplication(user, ApplicationKeys.CORE);
      // Keys join "can-use-" with the application key, so Software is reported under a key such as
      // "can-use-jira-software".
      retValCanUse.put("can-use-" + ApplicationKeys.SOFTWARE.value(), canUseSoftwareAccess);
      retValCanUse.put("can-use-" + ApplicationKeys.SERVICE_DESK.value(), canUseServiceDeskAccess);
      retValCanUse.put("can-use-" + ApplicationKeys.CORE.value(), canUseCoreAccess);
      retVal.put("can-use", retValCanUse);      

      Set<ApplicationRole> applicationRoles = applicationRoleManager.getOccupiedLicenseRolesForUser(user);
      
      for(ApplicationRole applicationRole : applicationRoles){
        if (LOG.isDebugEnabled()) {
          LOG.debug("applicationRole[" + username + "]= " + String.valueOf(applicationRole.getKey()));
        }
        List<String> groups = applicationRole.getGroups().stream().map(group -> group.getName()).collect(Collectors.toList());
        retValLic.put("lic-role-" + applicationRole.getKey().value(), groups);
      }
      retVal.put("lic-role", retValLic);
      
      // getRolesForUser returns every role the user belongs to, while
      // getOccupiedLicenseRolesForUser above counts only seats in use; comparing "lic-role" with
      // "app-role" shows any difference.
      Set<ApplicationRole> applicationRoles2 = applicationRoleManager.getRolesForUser(user);
      
      for(ApplicationRole applicationRole : applicationRoles2){
        if (LOG.isDebugEnabled()) {
          LOG.debug("applicationRole[" + username + "]= " + String.valueOf(applicationRole.getKey()));
        }
        List<String> groups = applicationRole.getGroups().stream().map(group -> group.getName()).collect(Collectors.toList());
        retValRole.put("app-role-" + applicationRole.getKey().value(), groups);
      }   
      retVal.put("app-role", retValRole);

      Collection<String> groupNames = groupManager.getGroupNamesForUser(user);
      retVal.put("groupNames", groupNames);

      // DAO.getIUMGroups returns a comma-separated list; each name is looked up and its member
      // count stored under the name as split, so "a,b" gives two entries.
      String group = DAO.getIUMGroups();
      String[] groups = null;
      if (group != null) {
        groups = group.split(",");
        for (int i = 0; i < groups.length; i++) {
          int groupCount = groupManager.getUsersInGroupCount(groupManager.getGroup(groups[i]));
          retValGroup.put(groups[i], groupCount);
        }
      }
      // Added even when no IUM groups are configured, and then holds an empty map.
      retVal.put("groups", retValGroup);
      
    }

    return Response.ok(retVal).build();
  }
  
  @Path("/nav1")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getAllNavUserForGroup(@Context HttpServletRequest request) {
    // The /nav endpoints share one pattern: read group, offset and count, fetch PocketRepository
    // from OSGi per request, and format each NavUserDTO as one line.
    String group = request.getParameter("group");
    // A missing or non-numeric offset or cnt becomes 0 through safeParseToInt; how the repository
    // treats a count of 0 is not visible here.
    int offset = safeParseToInt(request.getParameter("offset"));
    int cnt = safeParseToInt(request.getParameter("cnt"));
    
    List<String> retVal = new ArrayList<>();
    
    // Looked up on each call instead of injected; if the OSGi service is unavailable, the list
    // stays empty and the endpoint still returns 200.
    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    if (pocketRepository != null)  {
      List<NavUserDTO> navUsers = pocketRepository.getAllNavUserForGroup(group, offset, cnt);
      for (NavUserDTO navUser : navUsers) {
        // A DTO with a null ID is treated as a user with no stored navigation record, so the line
        // uses getUserNameEx and prints "NEVER" in place of a date.
        if (navUser.getID() != null) {
          retVal.add(String.format("User %s - date %s", navUser.getUserName(), SDF.format(navUser.getLastAccessTime())));
        } else {
          retVal.add(String.format("User %s - date %s", navUser.getUserNameEx(), "NEVER"));
        }
      }
    }

    return Response.ok(retVal).build();
  }  
  
  @Path("/nav2")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getOldestUsers(@Context HttpServletRequest request) {
    String group = request.getParameter("group");
    int offset = safeParseToInt(request.getParameter("offset"));
    int cnt = safeParseToInt(request.getParameter("cnt"));
    
    List<String> retVal = new ArrayList<>();
    
    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    if (pocketRepository != null)  {
      // Same output as /nav1, but the rows come from the repository's getOldestUsers query.
      List<NavUserDTO> navUsers = pocketRepository.getOldestUsers(group, offset, cnt);
      for (NavUserDTO navUser : navUsers) {
        if (navUser.getID() != null) {
          retVal.add(String.format("User %s - date %s", navUser.getUserName(), SDF.format(navUser.getLastAccessTime())));
        } else {
          retVal.add(String.format("User %s - date %s", navUser.getUserNameEx(), "NEVER"));
        }
      }
    }

    return Response.ok(retVal).build();
  }  
  
  @Path("/nav3")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getSortedUserListFromGroup2(@Context HttpServletRequest request) {
    String group = request.getParameter("group");
    int offset = safeParseToInt(request.getParameter("offset"));
    int cnt = safeParseToInt(request.getParameter("cnt"));
    // filtergroup is passed to the four-argument getOldestUsers, and each line adds display name
    // and e-mail to the user name.
    String filtergroup = request.getParameter("filtergroup");
    
    List<String> retVal = new ArrayList<>();
    
    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    if (pocketRepository != null)  {
      List<NavUserDTO> navUsers = pocketRepository.getOldestUsers(group, filtergroup, offset, cnt);
      for (NavUserDTO navUser : navUsers) {
        if (navUser.getID() != null) {
          retVal.add(String.format("User %s %s %s - date %s", navUser.getUserName(), navUser.getDisplayNameEx(), navUser.getUserEmailEx(), SDF.format(navUser.getLastAccessTime())));
        } else {
          retVal.add(String.format("User %s %s %s - date %s", navUser.getUserNameEx(), navUser.getDisplayNameEx(), navUser.getUserEmailEx(), "NEVER"));
        }
      }
    }

    return Response.ok(retVal).build();
  }
  
  @Path("/nav4")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response countSortedUserListFromGroup2(@Context HttpServletRequest request) {
    String group = request.getParameter("group");
    // Only counts, with no offset or cnt; the result should match the number of rows /nav3 can
    // page through for the same group and filtergroup.
    String filtergroup = request.getParameter("filtergroup");
    
    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    if (pocketRepository != null)  {
      long countOldestUsers = pocketRepository.countOldestUsers(group, filtergroup);
      return Response.ok(Long.valueOf(countOldestUsers)).build();
    } else {
      // Unlike the listing endpoints, a missing repository here gives 400 with "Missing pocket"
      // instead of an empty 200.
      return Response.status(Response.Status.BAD_REQUEST).entity("Missing pocket").build();
    }
  }  
  
  @Path("/nav5")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getNavUserForGroupLtTime(@Context HttpServletRequest request) {
    String group = request.getParameter("group");
    // "time" is read as minutes; safeParseToInt gives an int, which is widened to long.
    long time = safeParseToInt(request.getParameter("time"));
    int offset = safeParseToInt(request.getParameter("offset"));
    int cnt = safeParseToInt(request.getParameter("cnt"));
    
    List<String> retVal = new ArrayList<>();
    
    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    
    // Cut-off is now minus time minutes; for time=30 that is now minus 30*60*1000 = 1,800,000 ms,
    // and time=0 makes the cut-off the current instant.
    Timestamp ts = new Timestamp(new Date().getTime() - time * 60 * 1000 );
    if (pocketRepository != null)  {
      // The active-user query also receives the usernames that LandevexUserSessionTracker
      // currently holds from sessions, so the repository can use both live sessions and stored
      // access times.
      List<NavUserDTO> navUsers = pocketRepository.getNavUserActiveForGroupLtTime(group, LandevexUserSessionTracker.getInstance().getLatestUsersFromSession(), ts, offset, cnt);
      for (NavUserDTO navUser : navUsers) {
        if (navUser.getID() != null) {
          retVal.add(String.format("User %s - date %s", navUser.getUserName(), SDF.format(navUser.getLastAccessTime())));
        } else {
          retVal.add(String.format("User %s - date %s", navUser.getUserNameEx(), "NEVER"));
        }
      }
    }

    return Response.ok(retVal).build();
  }  

  @Path("/nav6")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getNavUserForGroupLtTime2(@Context HttpServletRequest request) {
    String group = request.getParameter("group");
    long time = safeParseToInt(request.getParameter("time"));
    int offset = safeParseToInt(request.getParameter("offset"));
    int cnt = safeParseToInt(request.getParameter("cnt"));
    
    List<String> retVal = new ArrayList<>();
    
    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    
    // Same cut-off as /nav5; only the repository query differs, using the "Disable" variant for
    // the same inputs.
    Timestamp ts = new Timestamp(new Date().getTime() - time * 60 * 1000 );
    if (pocketRepository != null)  {
      List<NavUserDTO> navUsers = pocketRepository.getNavUserDisableForGroupLtTime(group, LandevexUserSessionTracker.getInstance().getLatestUsersFromSession(), ts, offset, cnt);
      for (NavUserDTO navUser : navUsers) {
        if (navUser.getID() != null) {
          retVal.add(String.format("User %s - date %s", navUser.getUserName(), SDF.format(navUser.getLastAccessTime())));
        } else {
          retVal.add(String.format("User %s - date %s", navUser.getUserNameEx(), "NEVER"));
        }
      }
    }

    return Response.ok(retVal).build();
  }  
  
  @Path("/nav7")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getSortedUserListFromGroup(@Context HttpServletRequest request) {
    String group = request.getParameter("group");
    int offset = safeParseToInt(request.getParameter("offset"));
    int cnt = safeParseToInt(request.getParameter("cnt"));
    String filtergroup = request.getParameter("filtergroup");
    
    List<List<String>> retVal = new ArrayList<>();
    
    // Unlike /role, offset, count and filtergroup come from the request; each row keeps only the
    // first four columns of /role and no access flags.
    List<OldestUser> users = IntelligentUserManagerHelper.getSortedUserListFromGroup(group,  offset, cnt, filtergroup);
    for (OldestUser ouser : users) {
      List<String> uList = new ArrayList<>();
      
      uList.add(ouser.getUser().getName());
      uList.add(String.valueOf(ouser.ts));
      uList.add(String.valueOf(ouser.getUser().isActive()));
      uList.add(SDF.format(new Date(ouser.ts.longValue())));
      retVal.add(uList);
    }

    return Response.ok(retVal).build();
  }  
  
  
  @Path("/hist1")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getAllUserHistoryForGroup(@Context HttpServletRequest request) {
    // The /hist endpoints read UserHistoryDTO rows and key the "NEVER" case on a null last view
    // time, not on a null ID.
    String group = request.getParameter("group");
    int offset = safeParseToInt(request.getParameter("offset"));
    int cnt = safeParseToInt(request.getParameter("cnt"));
    
    List<String> retVal = new ArrayList<>();
    
    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    if (pocketRepository != null)  {
      List<UserHistoryDTO> userHistories = pocketRepository.getAllUserHistoryForGroup(group, offset, cnt);
      for (UserHistoryDTO userHistory : userHistories) {
        if (userHistory.getLastViewTime() != null) {
          retVal.add(String.format("User %s - date %s", userHistory.getUserName(), SDF.format(userHistory.getLastViewTime())));
        } else {
          retVal.add(String.format("User %s - date %s", userHistory.getUserName(), "NEVER"));
        }
      }
    }

    return Response.ok(retVal).build();
  } 
  
  @Path("/hist2")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getOldestUsersFromUserHistory(@Context HttpServletRequest request) {
    String group = request.getParameter("group");
    int offset = safeParseToInt(request.getParameter("offset"));
    int cnt = safeParseToInt(request.getParameter("cnt"));
    
    List<String> retVal = new ArrayList<>();
    
    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    if (pocketRepository != null)  {
      // Same rendering as /hist1, with rows ordered by the repository's
      // getOldestUsersFromUserHistory query.
      List<UserHistoryDTO> userHistories = pocketRepository.getOldestUsersFromUserHistory(group, offset, cnt);
      for (UserHistoryDTO userHistory : userHistories) {
        if (userHistory.getLastViewTime() != null) {
          retVal.add(String.format("User %s - date %s", userHistory.getUserName(), SDF.format(userHistory.getLastViewTime())));
        } else {
          retVal.add(String.format("User %s - date %s", userHistory.getUserName(), "NEVER"));
        }
      }
    }

    return Response.ok(retVal).build();
  } 
  
  @Path("/hist3")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getUserHistoryForGroupLtTime(@Context HttpServletRequest request) {
    String group = request.getParameter("group");
    long time = safeParseToInt(request.getParameter("time"));
    int offset = safeParseToInt(request.getParameter("offset"));
    int cnt = safeParseToInt(request.getParameter("cnt"));
    
    List<String> retVal = new ArrayList<>();
    
    
    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    // Minutes to milliseconds; the 1000L literal makes the product long, so time=1440 gives
    // 86,400,000 ms, a cut-off one day back.
    long duration =  time * 1000L * 60;
    Timestamp refTime   = new Timestamp(System.currentTimeMillis() - duration);
    if (pocketRepository != null)  {      
      List<UserHistoryDTO> userHistories = pocketRepository.getUserHistoryForGroupLtTime(group, refTime, offset, cnt);
      for (UserHistoryDTO userHistory : userHistories) {
        if (userHistory.getLastViewTime() != null) {
          retVal.add(String.format("User %s - date %s", userHistory.getUserName(), SDF.format(userHistory.getLastViewTime())));
        } else {
          retVal.add(String.format("User %s - date %s", userHistory.getUserName(), "NEVER"));
        }
      }
    }

    return Response.ok(retVal).build();
  } 
  
  @Path("/hist4")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getNavUserForGroupWithGroupLtTime(@Context HttpServletRequest request) {
    String group = request.getParameter("group");
    String withGroup = request.getParameter("withGroup");
    long time = safeParseToInt(request.getParameter("time"));
    int offset = safeParseToInt(request.getParameter("offset"));
    int cnt = safeParseToInt(request.getParameter("cnt"));
    
    List<String> retVal = new ArrayList<>();
    
    // The reference point comes from the watcher inactivity setting in minutes, falling back to 0;
    // "60" gives 3,600,000 ms, while "" or an unparsable value gives a cut-off of now.
    long watcherInactivityDuration = TimeUnit.MINUTES.toMillis(ParseUtil.safeParseInt(DAO.getWatcherInactivityDuration(),0));
    long refTS = System.currentTimeMillis() - watcherInactivityDuration;
    
    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    long duration =  time * 1000L * 60;
    Timestamp refTime   = new Timestamp(System.currentTimeMillis() - duration);
    if (pocketRepository != null)  {      
      // The query that fills the response uses group, withGroup and the watcher-based cut-off; the
      // request's "time" parameter only feeds refTime.
      List<NavUserDTO> navUserList = pocketRepository.getNavUserForGroupWithGroupLtTime(group, withGroup, new Timestamp(refTS), offset, cnt);
      pocketRepository.getUserHistoryForGroupLtTime(group, refTime, offset, cnt);

      for (NavUserDTO navUserDTO: navUserList) {
        if (navUserDTO.getLastViewTime() != null) {
          retVal.add(String.format("User %s - date %s", navUserDTO.getUserName(), SDF.format(navUserDTO.getLastViewTime())));
        } else {
          retVal.add(String.format("User %s - date %s", navUserDTO.getUserName(), "NEVER"));
        }
      }
    }

    return Response.ok(retVal).build();
  }
  
  @Deprecated
  @Path("/action2")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getActionIUMEnableUsers(@Context HttpServletRequest request) {
    String group = request.getParameter("group");

    List<String> retVal = new ArrayList<>();
    
    // Takes all group members' usernames and asks NavUserRepository for the oldest 10 among them,
    // a fixed limit that ignores paging.
    Collection<ApplicationUser> users = groupManager.getUsersInGroup(group);
    // toArray(String[]::new) yields an array sized to the member count, the form the repository's
    // getOldestUsers takes.
    String [] userNames = users.stream().map(user -> user.getUsername()).toArray(String[]::new);
    
    NavUserRepository navUserRepository = ComponentAccessor.getOSGiComponentInstanceOfType(NavUserRepository.class);
    if (navUserRepository != null)  {
      NavUser[] navUsers = navUserRepository.getOldestUsers(userNames, 10);
      for (NavUser navUser : navUsers) {
        retVal.add(String.format("User %s - date %s", navUser.getUserName(), SDF.format(navUser.getLastAccessTime())));
      }
    }

    return Response.ok(retVal).build();
  }
  
  @Deprecated
   @Path("/action3")
   @GET
   @Consumes({"application/json"})
   @Produces({"application/json"})
   public Response getAllNav(@Context HttpServletRequest request) {
     List<String> retVal = new ArrayList<>();
     
     
     NavUserRepository navUserRepository = ComponentAccessor.getOSGiComponentInstanceOfType(NavUserRepository.class);
     if (navUserRepository != null)  {
       // Returns every stored NavUser with no paging, so the response grows with the table; each
       // line also includes the entity's toString output.
       NavUser[] navUsers = navUserRepository.getAll();
       for (NavUser navUser : navUsers) {
         retVal.add(String.format("User %s %s- date %s", navUser.getUserName(), navUser.toString(), SDF.format(navUser.getLastAccessTime())));
       }
     }

     return Response.ok(retVal).build();
   }
  
  @Path("/member1")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getMembershipForUser(@Context HttpServletRequest request) {
    String username = request.getParameter("username");

    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    if (pocketRepository != null)  {
      // The response is the repository's list of membership strings for one username; a missing
      // "username" is passed on as null.
      List<String> memberships = pocketRepository.getMembershipForUser(username);
      return Response.ok(memberships).build();
    } else {
      return Response.status(Response.Status.BAD_REQUEST).entity("Missing pocket").build();
    }
  }
  
  @Path("/member2")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getMembershipForGroup(@Context HttpServletRequest request) {
    String group = request.getParameter("group");

    PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
    if (pocketRepository != null)  {
      // The same lookup keyed by group name instead of username.
      List<String> memberships = pocketRepository.getMembershipForGroup(group);
      return Response.ok(memberships).build();
    } else {
      return Response.status(Response.Status.BAD_REQUEST).entity("Missing pocket").build();
    }
  }  
  
  @Path("/create")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response createUsers(@QueryParam("username") String username, 
      @QueryParam("password") String password, 
      @QueryParam("group") String group, 
      @QueryParam("count") Integer count) {
    
    ComponentAccessor.getUserUtil();
    
    // A null username skips all work and still answers 200 with an empty body; only a warning is
    // logged.
    if (username != null) {
      try {
        // The target group is resolved once before the loop, and every created user is added to
        // it.
        Group parentGroup = groupManager.getGroup(group);
        
        // The logged-in caller is passed as the acting user on each create request.
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        
        // Users are numbered from 1 up to count; username "tu" with count 3 gives tu1, tu2 and
        // tu3. A null count fails on unboxing and ends in the 400 "Cannot create user" response.
        for (int i = 1; i <= count; i++) {
          // "%s%d" appends the number with no padding, so i=10 gives "tu10".
          String uname = String.format("%s%d", username, i);
          
          // The e-mail joins "test.user+" with the generated name, so every user gets a distinct
          // address on the same mailbox.
          UserService.CreateUserRequest createUserRequest =
              UserService.CreateUserRequest.withUserDetails(user, uname, password, "test.user+" + uname + "@mail.example", uname)
                  .withNoApplicationAccess();
          
          // No application access is granted, no notification is sent and validation is skipped on
          // the request; group membership is added afterwards, separately.
          createUserRequest = createUserRequest
              .withNoApplicationAccess()
              .sendNotification(false)
              .skipValidation();
          
          // Validate
          UserService.CreateUserValidationResult result = userService.validateCreateUser(createUserRequest);
          // An invalid result is logged with its error collection and the loop moves on to the
          // next number instead of stopping.
          if (result.isValid()) {

            // This inner catch keeps one failed create or group add from aborting the rest of the
            // batch.
            try {
              ApplicationUser usr = userService.createUser(result);

              groupManager.addUserToGroup(usr, parentGroup);  
              
              LOG.info("User is created successfully: " + uname);

            } catch (Exception e) {
              LOG.error("Cannot create user '" + username + "'!", e);
            }                
            // see validation errors (it returns ErrorCollection)
          } else {
            LOG.info("Error: " + String.valueOf(result.getErrorCollection()));
          }

        }    
      } catch (Exception le) {
        LOG.error("Cannot create user '" + username + "'!", le);
        return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create user '" + username + "'!").build();
      } catch (Throwable t) {
        LOG.error("Failed to create user '" + username + "'!", t);
        return Response.status(Response.Status.BAD_REQUEST).entity("Failed to create user '" + username + "'!").build();
      }      
    } else {
      LOG.warn("Cannot add user with null username!");
    }
    return Response.ok().build();
  } 
  
  @Path("/group")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response createGroups(@QueryParam("group") String group, 
      @QueryParam("count") Integer count) {
    
    if (group != null) {
      try {
        // Groups are numbered from 1 to count; a null count fails on unboxing and is answered with
        // 400.
        for (int i = 1; i <= count; i++) {
          // "%2d" right-aligns the number in two characters, so group "g" with i=3 gives "g 3" and
          // i=12 gives "g12".
          String ugroup = String.format("%s%2d", group, i);
          // A createGroup failure ends the loop, so groups made before it remain and later ones
          // are not created.
          groupManager.createGroup(ugroup);
          LOG.info("Group is created successfully: " + ugroup);
        }    
      } catch (Exception le) {
        LOG.error("Cannot create group '" + group + "'!", le);
        return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create group '" + group + "'!").build();
      } catch (Throwable t) {
        LOG.error("Failed to create user '" + group + "'!", t);
        return Response.status(Response.Status.BAD_REQUEST).entity("Failed to create group '" + group + "'!").build();
      }      
    } else {
      LOG.warn("Cannot add group with null groupname!");
    }
    return Response.ok().build();
  } 
  
  @Path("/log")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response setLoggerDebug() {
    // Changes the level at runtime only; it holds until /log2 runs or the logging configuration is
    // loaded again.
    org.apache.log4j.Logger.getLogger("de.landevex.jira.addon.IUM").setLevel(Level.DEBUG);
    
    return Response.ok().build();
  } 
  
    @Path("/log2")
    @GET
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response setLoggerInfo() {
      // Turns /log back, so the LOG.isDebugEnabled() guards in /role2 and /role3 stop logging.
      org.apache.log4j.Logger.getLogger("de.landevex.jira.addon.IUM").setLevel(Level.INFO);
      
      return Response.ok().build();
    }   
    
    @Path("/property")
    @GET
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response getProperty() {
      // Returns the raw comma-separated setting that /role3 splits and counts; it may be null when
      // nothing is stored.
      String iumGroups = DAO.getIUMGroups();
      
      return Response.ok(iumGroups).build();
    }       
    
  @Path("/getx")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getValue4tProperty(@QueryParam("field") String field) {
    
    // Reads any named setting through DAO.getValueX; the field name is passed on exactly as given.
    String fieldValue = DAO.getValueX(field);
    return Response.ok(fieldValue).build();
  } 
  
  @Path("/setx")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response setValue4tProperty(@QueryParam("field") String field,
      @QueryParam("value") String value) {
    
    // The write comes first and the same key is read back afterwards, so the response shows what
    // the DAO actually stored, not just the input echoed.
    DAO.setValueX(field, value);
    
    String fieldValue = DAO.getValueX(field);
    
    return Response.ok(fieldValue).build();
  }       
  
  /**
   * Parses an optional integer parameter: null or "" gives 0, "15" gives 15, and a value such as
   * "abc" or "99999999999" is logged at error level and also gives 0.
   */
  private int safeParseToInt(String time) {
    if (time == null || time.length() == 0) {
      return 0;
    } else {
      try {
        return Integer.parseInt(time);
      } catch(Exception e) {
        LOG.error("Exception " + e.getMessage(), e);
      }
      
      return 0;
      
    }
  }
  
  @Path("/empty")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response setClearDAO() {
    
    // Clears all stored plugin settings; /property, /getx and /lic read from the same DAO and show
    // the change at once.
    DAO.cleanPluginSettings();
    
    // clean memo variables
    ConditionEvaluatorImpl.setSideLicense(null);
    
    return Response.ok("OK").build();
  }  
  
  @Path("/alert1")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getAlerts(@Context HttpServletRequest request) {
    
    // A null repository answers 400; otherwise only active alerts are converted with
    // IUMAlertDTO.fromAO before being returned as JSON.
    if (iumAlertRepository != null) {
      IUMAlert [] iumAlerts = iumAlertRepository.getActiveAlerts();
      
      List<IUMAlertDTO> alertList = 
      Arrays.stream(iumAlerts)
          .map(IUMAlertDTO::fromAO)
          .collect(Collectors.toList());

      
      return Response.ok(alertList).build();
    } else {
      return Response.status(Response.Status.BAD_REQUEST).entity("Missing alert repository").build();
    }
  } 
  
  @Path("/prop")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getProperties(@Context HttpServletRequest request) {
    List<String> retVal = new ArrayList<>();
    // The four message keys are resolved in this fixed order; an unknown key yields whatever
    // I18nHelper returns for missing texts.
    retVal.add(i18Helper.getText("de.landevex.apps.jira.IUM.exceed.license"));
    retVal.add(i18Helper.getText("de.landevex.apps.jira.IUM.copy.group"));
    retVal.add(i18Helper.getText("de.landevex.apps.jira.IUM.removed.group"));
    retVal.add(i18Helper.getText("de.landevex.apps.jira.IUM.copy.group.html"));

    return Response.ok(retVal).build();
  }   
  
  @Path("/lic")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getLicense(@Context HttpServletRequest request) {
    
    List<String> retVal = new ArrayList<>();
    // The four fields of the side license memoized in ConditionEvaluatorImpl are added only when
    // one is set; after /empty resets it, just the DAO entry is returned.
    if (ConditionEvaluatorImpl.getSideLicense() != null) {
      retVal.add(ConditionEvaluatorImpl.getSideLicense().getAppKey());
      retVal.add(ConditionEvaluatorImpl.getSideLicense().getCustomer());
      retVal.add(String.valueOf(ConditionEvaluatorImpl.getSideLicense().getUsers()));
      retVal.add(ConditionEvaluatorImpl.getSideLicense().getDueDate().toString());
    }
    
    // Always added last, so the list holds either one or five entries.
    retVal.add(DAO.getSideLicense());
    return Response.ok(retVal).build();
  }     
  
  @Path("/trial")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getHelperTrialProcessing(@Context HttpServletRequest request) {

    List<String> retVal = new ArrayList<>();
    // The current user's username is passed to adjustStatus4FreeVersion, and the list of
    // ProcessResult it returns is sent back as JSON.
    List<ProcessResult> processResultList = helperTrialProcessing.adjustStatus4FreeVersion(jiraAuthenticationContext.getLoggedInUser().getUsername());
    
    return Response.ok(processResultList).build();
  }  
  
  @Path("/event")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response publishJiraEvent(@Context HttpServletRequest request) {

    List<String> eventsUsers = new ArrayList<>();
    List<JiraEvent> jiraEventList = new ArrayList<>();
    // Only the first name of the comma-separated disabled-groups setting is used; an empty or
    // missing setting skips event creation.
    String sourceGroups = DAO.getIUMGroupsDisabled();
    if (!StringUtils.isEmpty(sourceGroups)) {
      String[] groups = sourceGroups.split(",");

      Collection<String> users = groupManager.getUserNamesInGroup(groups[0]);
      
      for (String user : users) {
        // For each member, a logout counter event object is built for the response, while
        // PublisherHelper emits its own event with the same type, user and group.
        CounterActionEvent event = CounterActionEvent.createCounterActionEvent4Type(CounterActionEventType.ANALYTICAL_EVENT_LOGOUT , user, groups[0]);
        
        PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_LOGOUT , user, groups[0]);
        eventsUsers.add(user);
        
        ((List) jiraEventList).add(event);
      }
    }
    
    // The database info is added whether or not any events were emitted.
    String databaseInfo = chartRepository.getDatabaseInfo();
    
    Map<String, Object> retVal = new HashMap<>();
    retVal.put("events", jiraEventList);
    retVal.put("users", eventsUsers);
    retVal.put("databaseInfo", databaseInfo);

    return Response.ok(retVal).build();
  }
  
  @Path("/users")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response sendAsyncUserEvent(@Context HttpServletRequest request) {

    try {
      // Uses the same first disabled group as /event, but emits user action events with a random
      // event type each time.
      String sourceGroups = DAO.getIUMGroupsDisabled();
      if (!StringUtils.isEmpty(sourceGroups)) {
        String[] groups = sourceGroups.split(",");

        Collection<String> users = groupManager.getUserNamesInGroup(groups[0]);
          
        List<String> eventsUsers = new ArrayList<>();
        for (String user : users) {
          // The username is resolved to an ApplicationUser per member before the event is built,
          // and the event's fields are then handed to PublisherHelper.
          UserActionEvent event = new UserActionEvent(userManagerJira.getUserByName(user), groups[0], UserActionEventType.randomEventType());
          
          PublisherHelper.emitUserActionEvent(event.getUser(), event.getGroupName(), event.getEventType());
          
          eventsUsers.add(user);
        }        
        return Response.ok(eventsUsers).build();
      } else {
        // No configured disabled groups is reported as a 500 with "Missing groups".
        return Response.serverError().entity("Missing groups").build();
      }

    } catch (Exception e) {
      LOG.error("Exception " + e.getMessage(), e);
      return Response.ok(e.getMessage()).build();
    }    
  }
  
  @Path("/evaluation")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response sendEvaluation(@Context HttpServletRequest request) {
    // month and year fall back to fixed defaults when missing or unparsable; their meaning is set
    // by DateUtil.
    int month = ParseUtil.safeParseInt(request.getParameter("month"),5);
    int year = ParseUtil.safeParseInt(request.getParameter("year"),2025);

    // The interval spans the whole month, from DateUtil's first day to its last day, and the same
    // bounds feed all three analytical queries.
    Date startDate = DateUtil.getFirstDayOfMonth(year, month);
    Date endDate   = DateUtil.getLastDayOfMonth(year, month);
    
    List<CounterActionDTO> counterAction = licenseAnalyticalService.getCounterActionByInterval(startDate, endDate);
    List<LicenseTierDTO> licenseTier = licenseAnalyticalService.getLicenseTierByInterval(startDate, endDate);
    Map<String, List<UserAnalyticalDTO>> userAnalyticalList = licenseAnalyticalService.getUserAnalyticalByInterval(startDate, endDate);
    
    Map<String, Object> params = new HashMap<>();
    params.put("counterAction", counterAction);
    params.put("licenseTier", licenseTier);
    params.put("userAnalytical", userAnalyticalList);
    
    return Response.ok(params).build();
  } 
  
  @Path("/xcounter0")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getCounter0(@Context HttpServletRequest request) {

    // Returns the service's current counters, license tier and per-user activity map with no date
    // filter, in the same three keys as /evaluation.
    Map<ServiceMarkerType, CounterActionDTO> counterAction = licenseAnalyticalService.getCounterAction();
    
    LicenseTierDTO licenseTier = licenseAnalyticalService.getLicenseTier();
    
    Map<UserReference, UserActivity> action = licenseAnalyticalService.getUserActionMap();
    Map<String, Object> params = new HashMap<>();
    params.put("counterAction", counterAction);
    params.put("licenseTier", licenseTier);
    params.put("userAnalytical", action);
    
    return Response.ok(params).build();
  }  
  
  @Path("/xcounter")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response getCounter(@Context HttpServletRequest request) {
    
    // Only triggers the service's testFlushDatabase and answers "Ok"; what it writes is decided
    // inside LicenseAnalyticalService.
    licenseAnalyticalService.testFlushDatabase();
    
    return Response.ok("Ok").build();
  }  
  
  @Path("/devent")
  @GET
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Response deleteCounterEventAction(@Context HttpServletRequest request) {
    
    int day = ParseUtil.safeParseInt(request.getParameter("day"),2);
    int month = ParseUtil.safeParseInt(request.getParameter("month"),6);
    int year = ParseUtil.safeParseInt(request.getParameter("year"),2025);    
    
    // Deletes counter events for one day first; the month queries below then run after the delete,
    // so the response shows the data as it is afterwards.
    int deletedCount = licenseAnalyticalService.deleteCounterEventByDate(day, month, year);
    
    // Uses the same month and year as the delete, so the returned analytics cover the month that
    // holds the deleted day.
    Date startDate = DateUtil.getFirstDayOfMonth(year, month);
    Date endDate   = DateUtil.getLastDayOfMonth(year, month);
    
    List<CounterActionDTO> counterAction = licenseAnalyticalService.getCounterActionByInterval(startDate, endDate);
    List<LicenseTierDTO> licenseTier = licenseAnalyticalService.getLicenseTierByInterval(startDate, endDate);
    Map<String, List<UserAnalyticalDTO>> userAnalyticalList = licenseAnalyticalService.getUserAnalyticalByInterval(startDate, endDate);
    
    Map<String, Object> params = new HashMap<>();
    params.put("deletedCount", deletedCount);
    params.put("counterAction", counterAction);
    params.put("licenseTier", licenseTier);
    params.put("userAnalytical", userAnalyticalList);
    
    return Response.ok(params).build();    
  }
  
 @Path("/private")
 @GET
 @Consumes({"application/json"})
 @Produces({"application/json"})
 public Response hackIncludeCustomerLogins(@Context HttpServletRequest request) {

    try {
      // Only the third entry of the returned list is read; a list with fewer than three entries
      // throws, which the catch turns into a 400 with the exception message.
      List<IdpConfig> idpConfigs = idpConfigService.getIdpConfigs();
      IdpConfig idpConfig = idpConfigs.get(2);
      
      if (idpConfig instanceof OidcConfig) {
        OidcConfig oidcConfig = (OidcConfig) idpConfig;
        
        // The flag is set through ConfigRepository by config ID only when it is currently false;
        // an entry that is not an OIDC config is left as is.
        if (!oidcConfig.isIncludeCustomerLogins()) {
          configRepository.updateById(idpConfig.getId(), true);
        }
      }
      
      // The list is fetched again so the response reflects the stored state after any update, not
      // the object read before it.
      idpConfigs = idpConfigService.getIdpConfigs();
      idpConfig = idpConfigs.get(2);
       
      return Response.ok(idpConfig).build();
     
    } catch (Exception e) {
      LOG.error("Exception=" + e.getMessage(), e);
      
      return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
    }
  }     
 
 @Path("/private2")
 @GET
 @Consumes({"application/json"})
 @Produces({"application/json"})
 public Response hackIncludeCustomerLogins2(@Context HttpServletRequest request) {

   // Reads the same third IdP entry as /private, but changes the in-memory object instead of going
   // through ConfigRepository.
   List<IdpConfig> idpConfigs = idpConfigService.getIdpConfigs();
   IdpConfig idpConfig = idpConfigs.get(2);
   
   boolean currentIncludeCustomerLogin = false;
   OidcConfig oidcConfig = null;
   if (idpConfig instanceof OidcConfig) {
     oidcConfig = (OidcConfig) idpConfig;
     try {
       currentIncludeCustomerLogin = oidcConfig.isIncludeCustomerLogins();
       
       // Flips the private includeCustomerLogins field on this config object through
       // ReflectionUtil; each call toggles it, so two calls restore the first value.
       ReflectionUtil.changePrivateFieldJava12(oidcConfig, "includeCustomerLogins", !currentIncludeCustomerLogin);
       
     } catch(Exception e) {
       LOG.error("Exception=" + e.getMessage(), e);
     }
   }
   
   LOG.info("idpConfig: " + idpConfig);
   // The OIDC object is returned when the entry was one, so the response shows the flag after the
   // toggle.
   if (oidcConfig != null) {
     LOG.info("oidcConfig: " + oidcConfig.isIncludeCustomerLogins());
     return Response.ok(oidcConfig).build();
   } else {
     return Response.ok(idpConfig).build();
   }
  }
 
 @Path("/markpoint")
 @GET
 @Consumes({"application/json"})
 @Produces({"application/json"})
 public Response markPoint(@Context HttpServletRequest request) {
   
   try {
     // Records an activity point for this request through the session tracker; any exception
     // becomes a 400 with a fixed message.
     LandevexUserSessionTracker.forceRecordDBInteraction(request);
   } catch (Exception e) {
     LOG.error("Exception: " + e.getMessage(), e);
     return Response.status(Response.Status.BAD_REQUEST).entity("Failed to mark activity !").build();
   }
   
   return Response.ok("Ok").build();
 }
}
