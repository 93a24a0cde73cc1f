/*
 * Keeps users moving between pairs of Jira groups: each "enabled" group is paired by position with
 * a "disabled" group, and both come from comma-separated lists read through DAO, along with
 * per-pair queue sizes and an idle duration. When a disabled user asks to be enabled and the
 * enabled group is full, the member with the oldest activity may be moved to the disabled group to
 * make room. Activity is the later of the user's last login, read from Crowd attributes, and the
 * last-viewed time of their most recent issue. Bulk move and copy helpers return HTML log
 * fragments, and list helpers sort users by that activity value.
 */
package de.landevex.jira.addon.IUM.service.impl;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserIssueHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.domain.model.CurrentUser;
import de.landevex.jira.addon.IUM.impl.UserDto;
import de.landevex.jira.addon.IUM.service.UserManagementService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UserManagementServiceImpl  implements UserManagementService  {
    
	
    private static final Logger log = LoggerFactory.getLogger(UserManagementServiceImpl.class);

    /**
     * Each Jira component is looked up once, when the class is loaded, and every method in the
     * class shares it.
     */
    private static final  UserUtil userUtil = ComponentAccessor.getUserUtil();
	private static final UserManager userManagerJira = ComponentAccessor.getUserManager();
	private static final GroupManager groupManager = ComponentAccessor.getGroupManager();
	private static final GlobalPermissionManager permissionManager = ComponentAccessor.getGlobalPermissionManager();
	private static final UserIssueHistoryManager historyManager = ComponentAccessor.getComponent(UserIssueHistoryManager.class);
	private static final UserSearchService userSearchService = ComponentAccessor.getComponent(UserSearchService.class);
	private static final CrowdService crowdService = ComponentAccessor.getCrowdService();
    
	/**
	 * Clears the user stored under the session's authenticator key, stores it under the logged-out
	 * key, and then clears the request's authentication context; theUser must be non-null because
	 * its name is logged first.
	 */
	public static void logOutUser(ApplicationUser theUser,HttpServletRequest request, JiraAuthenticationContext jiraAuthContext) { 
        log.warn("ACCXIATEST Loggingout user "+ theUser.getName());
		request.getSession().setAttribute("seraph_defaultauthenticator_user", null);
        request.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", theUser);
        jiraAuthContext.clearLoggedInUser();
    }

    /**
     * A null or empty list returns true, so an unset list means no restriction; otherwise the
     * method returns true at the first group the user belongs to. Names are not trimmed, so "a, b"
     * checks for a group named " b".
     */
    public  static boolean   isUserInGroups(ApplicationUser currentUser,String groups) {
        if(groups!=null && !"".equals(groups)){
			for(String group:groups.split(",")){
				if(groupManager.isUserInGroup(currentUser,group)) 
					return true;
			}
			return false;
		}
        return true;
    }
	/**
	 * Any text that Long.parseLong rejects, including null, gives 0; for example "abc" gives 0 and
	 * "42" gives 42.
	 */
	public static  long getLong(String text){
		long d=0;
		try {
			d=Long.parseLong( text);
		} catch (NumberFormatException nfe) {
			return 0;
		}
		return d;
	}
  	/**
  	 * Returns "" when both names are equal or toGroup is empty, and null when group is empty. On
  	 * success it returns one line "username=>toGroup</br>". Any exception thrown inside the try is
  	 * logged and "" is returned.
  	 */
  	public static String  moveUserFromGroupToGroup(ApplicationUser user,String group, String toGroup,boolean move) 
    { 
    	if(group.equals(toGroup)) 
    		return ""; 
    	try {
    		if(group==null || "".equals(group)) 
    			return null;
    		if(toGroup==null || "".equals(toGroup)) 
    			return "";
    		StringBuffer theLog = new StringBuffer();
    		Group theGroup = groupManager.getGroup(group);
    		Group theToGroup = groupManager.getGroup(toGroup);
    		// The log line is written even when the user was not in group, because
    		// disableUserFromGroup then does nothing.
    		disableUserFromGroup(user,theGroup,theToGroup,move);
		    theLog.append(user.getUsername()).append("=>").append(theToGroup.getName()).append("</br>\n");
    		return     theLog.toString();
    	}catch(Exception e ) { 
    		log.warn( e.getMessage());  
    	}
    	return "";

    }
    /**
     * Names that do not resolve to a user are skipped and left out of the count. The header says
     * "Moved" or "Copied" according to the move flag.
     */
    public static String moveUsersInListFromGroupToGroup( String[] selectedUsersList,String group, String toGroup,boolean move) {
		
		if(group==null || toGroup==null ||  group.equals(toGroup)) 
    		return ""; 
    	try {
			int totalRemoved=0;
    		if(group==null || "".equals(group)) 
    			return null;
    		if(toGroup==null || "".equals(toGroup)) 
    			return "";
    		StringBuffer theLog = new StringBuffer();

			for(String userName:selectedUsersList){
				ApplicationUser user = userManagerJira.getUserByName(userName);
				if(user!=null){
					// Counts each user that was found, whether or not that user was actually a
					// member of group.
					totalRemoved++;
					theLog.append( moveUserFromGroupToGroup(user,group, toGroup,move));
				}
			}
			String action="Copied";
			if(move)
				action="Moved";
    		return "<b>"+action+" "+totalRemoved+" Users</b> form Group <b>"+group+"</b> to Group <b>"+toGroup+"</b></br></br>\n"+theLog.toString();
    	}catch(Exception e ) { 
    		log.warn( e.getMessage());  
    	}
    	return "";

		
	}
    /**
     * Always moves, never copies, every current member of group, and returns the same
     * header-plus-lines format as the list variant.
     */
    public static String  moveAllUsersFromGroupToGroup(String group, String toGroup) 
    { 
    	if(group==null || toGroup==null ||  group.equals(toGroup)) 
    		return ""; 
    	try {
			int totalRemoved=0;
    		if(group==null || "".equals(group)) 
    			return null;
    		if(toGroup==null || "".equals(toGroup)) 
    			return "";
    		StringBuffer theLog = new StringBuffer();
			for (ApplicationUser it: groupManager.getUsersInGroup(group) ) { 
				totalRemoved++;
				theLog.append( moveUserFromGroupToGroup(it,group, toGroup,true));
	   		}
    		return "<b>Moved "+totalRemoved+" Users</b> form Group <b>"+group+"</b> to Group <b>"+toGroup+"</b></br></br>\n"+theLog.toString();
    	}catch(Exception e ) { 
    		log.warn( e.getMessage());  
    	}
    	return "";
    }
    /**
     * Looks movegroup up in the enabled list and empties it into the disabled group at the same
     * index. For example, groups "a,b" and disabled "a-off,b-off" with movegroup "b" move everyone
     * into "b-off". Missing or shorter lists throw inside the try, which logs the error and
     * returns "".
     */
    public static String  disableAllUsersFromTheEnabledGroups(String movegroup) 
    { 
    	try {
    		String group = DAO.getIUMGroups();
        	String groupDisabled = DAO.getIUMGroupsDisabled();
        	String[] groups=null ;
        	String[] groupsDisabled=null;
        	if(group!=null) groups=group.split(",");
        	if(groupDisabled!=null) groupsDisabled=groupDisabled.split(",");
    		StringBuffer theLog = new StringBuffer();

    		for(int i=0;i< groups.length;i++) {
    			group = groups[i];
    			if(group.equals(movegroup)){
    				theLog.append(moveAllUsersFromGroupToGroup(group,  groupsDisabled[i]));
    			}
    		}
    		return 	theLog.toString();
    	}catch(Exception e ) { 
    		log.warn( e.getMessage());  
    	}
    	return "";
    }
    
    /**
     * Adds the user first and removes them only when move is set, so if the add fails the user
     * stays in the original group. Users who are not in group are left alone.
     */
    public static void   disableUserFromGroup(ApplicationUser user,Group group, Group groupDisabled,boolean move){
      if (groupManager.isUserInGroup(user,group)) 
        	try {
        		
        		userUtil.addUserToGroup(groupDisabled, user);
        		if(move) userUtil.removeUserFromGroup(group, user);
        	}
        	catch( PermissionException | RemoveException | AddException e) {    
        		log.warn(e.getMessage());
        	}
    }
    
   
    /**
     * Resolves the name to a user and hands over to the ApplicationUser overload.
     */
    public static CurrentUser  enableUserFromGroup(String username,HttpServletRequest request){
        ApplicationUser user = userManagerJira.getUserByName(username);
		return  enableUserFromGroup( user, request);
    }
    
    /**
     * Walks every configured pair by index, using the same index for group, disabled group and
     * queue size. resultUser is rebuilt for each pair, so the value returned comes from the last
     * pair in the list.
     */
    public static CurrentUser  enableUserFromGroup(ApplicationUser user,HttpServletRequest request){
		String currentGroup="";
		
      try {
		String group = DAO.getIUMGroups();
		String groupDisabled = DAO.getIUMGroupsDisabled();
		String queueSizeTxt = DAO.getQueueSize();
		String[] groups=null; 
		String[] groupsDisabled=null; 
		String[] queueSizes=null; 
		if(group!=null)  groups=group.split(",");
		if(groupDisabled!=null)  groupsDisabled=groupDisabled.split(",");
		if(queueSizeTxt!=null) queueSizes=queueSizeTxt.split(",");
		
		CurrentUser resultUser=null;
		
		
        for(int i=0;i< groups.length;i++) {
			currentGroup=groups[i];
            groupDisabled = groupsDisabled[i];
            int queueSize=Integer.parseInt(queueSizes[i]);
			// The default result has no user and carries the pair's queue size, meaning the user
			// was not admitted.
			resultUser = new CurrentUser(null, queueSize);
			
	        	// Users already in the enabled group are reported as admitted and left unchanged.
	        	if (groupManager.isUserInGroup(user,currentGroup)) {
	        		resultUser = new CurrentUser(user, 0);
	        	}else {
		            // Only members of the paired disabled group are promoted; a user in neither
		            // group stays out.
		            if(groupManager.isUserInGroup(user,groupDisabled)) {
		        		Group theGroup =  groupManager.getGroup(currentGroup);
		   	         	Group theGroupDisabled =  groupManager.getGroup(groupDisabled);
		   	         	int noOfUsers = groupManager.getUsersInGroup(theGroup).size();
		   	         	// An empty enabled group admits the user without any queue check.
		   	         	if(noOfUsers==0 ) {
			   	         	groupManager.addUserToGroup(user,theGroup);
			   	         	userUtil.removeUserFromGroup(theGroupDisabled, user);
			   	         	resultUser = new CurrentUser(user, 0);
		   	         	} else if(queueSize==0  || noOfUsers<queueSize || disableOldestUser(theGroup,theGroupDisabled,user).getUser().getKey()!=user.getKey()) {
	               	         	groupManager.addUserToGroup(user,theGroup);
	               	         	userUtil.removeUserFromGroup(theGroupDisabled, user);
	                	      	resultUser = new CurrentUser(user, 0);
	                	}
		            }
	        	}
	    
            
        }
        return resultUser;
      }catch(Exception e ) { 
    	    log.warn("Error parsing groups " + currentGroup+":"+e.getMessage());
      }
     // Missing lists, an unparsable queue size or lists of different lengths end up here as a
     // logged error and a result with no user.
     return new CurrentUser(null,0);
    }
  
    
    

    /**
     * Skips the requesting user and inactive members, and keeps the member with the smallest
     * activity timestamp. A member with timestamp 0, meaning no login or view was recorded, is
     * returned at once. With no candidate, the result holds a null user and the initial timestamp.
     */
    public static  UserDto  getOldestUser(Group group,ApplicationUser appUser){
        Collection<ApplicationUser> users = groupManager.getUsersInGroup(group);
        long oldestTS=4120528639000L;  // 2100
        ApplicationUser oldestUser=null;
        for( ApplicationUser user : users) {
			if( user.getUsername().equals(appUser.getUsername()))continue;
		    if(!user.isActive()) continue;
            long lastTS =getLastViewByUser( user);
            if(lastTS<oldestTS) {
                if(lastTS==0)
					return new UserDto(user,0L);
                oldestTS=lastTS;
                oldestUser=user;
            }
        }
		if(oldestUser!=null)
			log.warn("LANDEVEX IUM Oldest User "+ oldestUser.getUsername());
        return new UserDto(oldestUser,oldestTS);
    }
    /**
     * Evicts the candidate only when its timestamp is 0, the configured duration is 0, or it has
     * been idle longer than the duration, which is given in minutes. Example: duration "30" gives
     * 1,800,000 ms, so a member last active 45 minutes ago (2,700,000 ms) is moved. Otherwise the
     * result wraps the requesting user with timestamp 0, which callers read as "nobody evicted".
     */
    public static UserDto  disableOldestUser(Group group,Group groupDisabled,ApplicationUser user){
        UserDto userDto = getOldestUser( group,user);
        if(userDto != null && userDto.getUser() != null){
            Timestamp  now = new Timestamp(System.currentTimeMillis());
            long diff = now.getTime()- userDto.getTs();
            long duration = Long.parseLong(DAO.getDuration())* 1000L*60L;
            if (userDto.getTs()==0 || duration ==0 || diff> (duration)) {
				disableUserFromGroup(userDto.getUser(),group,groupDisabled,true);
                return userDto;
            }
        }
      return new UserDto(user,0L);
    }
    /**
     * Builds one "Login Test:name:timestamp" line for each user in any of the enabled groups.
     */
    public static String getLastViewedForUsersInGroup(){
        
        List<String> group = Arrays.asList(DAO.getIUMGroups().split(","));
        SortedSet<ApplicationUser> users = userUtil.getAllUsersInGroupNames(group);
		StringBuffer res=new StringBuffer();
        for(ApplicationUser user:users){
			res.append("Login Test:").append( user.getUsername()).append(":").append(getLastViewByUser( user)) .append( "\n") ;
        }
		return res.toString();
    }
    /**
     * Searches the full history, without permission checks, for the entry whose entity id equals
     * the issue id as text, and returns null if there is none.
     */
    private static Long getLongTimestampForIssueAndUser(ApplicationUser user,Long id){
		List<UserHistoryItem> fullHistory = historyManager.getFullIssueHistoryWithoutPermissionChecks(user);
        for(UserHistoryItem historyItem:fullHistory){
            if (id.toString().equals(historyItem.getEntityId())) {
                return historyItem.getLastViewed();
            }
        }
        return null; 
    }
    /**
     * Reads the Crowd attribute login.lastLoginMillis; when it is missing or unparsable, getLong
     * turns it into 0.
     */
    public static long getLastLoginFromUser(ApplicationUser user){
		UserWithAttributes theUser  = crowdService.getUserWithAttributes (user.getName());
        final String lastLoginMillisStr = theUser.getValue("login.lastLoginMillis");
        return  getLong(lastLoginMillisStr);
    }
    /**
     * Takes the first entry of the short issue history as the most recently viewed issue and looks
     * up its view time. It returns the later of that time and the last login; for example, a login
     * at 1000 and a view at 1500 give 1500.
     */
    public static long getLastViewByUser(ApplicationUser user){
        long lastLogin = getLastLoginFromUser(user);
        List<Issue> theHistory = historyManager.getShortIssueHistory(user);
        Long lastViewed;
		if(theHistory.size()==0){
			lastViewed=0L;
		}else {
			Issue userCurrentIssue = historyManager.getShortIssueHistory(user).get(0);
			if(userCurrentIssue==null){
				lastViewed=0L;
			}
			else
				lastViewed = getLongTimestampForIssueAndUser(user,userCurrentIssue.getId());
		}
        if(lastViewed>lastLogin){
			return lastViewed;
        }
        return lastLogin;
    }
	/**
	 * Same lookup as getLastViewByUser, but it ignores the login time and returns only the last
	 * issue view.
	 */
	public static long getLastViewByUserOld(ApplicationUser user){
        List<Issue> theHistory = historyManager.getShortIssueHistory(user);
		if(theHistory.size()==0)
			return 0L;
		Issue userCurrentIssue = historyManager.getShortIssueHistory(user).get(0);
		if(userCurrentIssue==null)
			return 0L;
        return getLongTimestampForIssueAndUser(user,userCurrentIssue.getId());
    }

	/**
     * Retrieves all active and inactive users.
     */
    private static List<ApplicationUser> getAllUsers()
    {
        // An empty query is allowed so that "" matches everyone, active or inactive, up to 100000
        // results.
        final UserSearchParams userSearchParams =
                new UserSearchParams.Builder()
                        .allowEmptyQuery(true)
                        .includeActive(true)
                        .includeInactive(true)
                        .maxResults(100000).build();
                        
        return userSearchService.findUsers("", userSearchParams);
    }
	
    /**
     * Sorts in ascending order, so the least recently active users come first. A max of 0 or less
     * keeps the whole list, and inactive users are included.
     */
    public static List<UserDto> getSortedUserList(int max){
        List<ApplicationUser> allUsers = getAllUsers();
        List<UserDto>  userList = new ArrayList<>();
        for(ApplicationUser user:allUsers){
            long ts = getLastViewByUser(user);
            UserDto oUser= new UserDto(user, ts);
            userList.add(oUser);
        }
        Collections.sort(userList, Comparator.comparing(UserDto::getTs));
        // keep only the first max entries
        if(max>0 && userList.size()>max)
            userList.subList(max, userList.size()).clear();
        return userList;
    }
	 /**
	  * Passes Integer.MAX_VALUE as max, so in practice no limit applies.
	  */
	 public List<UserDto> getAllSortedUserListFromGroup(String group,String filterGroup){
		 return getSortedUserListFromGroup( group,  Integer.MAX_VALUE,  filterGroup);
	 }
    /**
     * Returns the active members of group, sorted least active first, optionally limited to those
     * also in filtergroup. An empty filtergroup means no filtering. Otherwise an empty group on
     * either side gives an empty list; if not, the smaller name set is filtered by membership in
     * the other group, which yields the intersection either way.
     */
    public List<UserDto> getSortedUserListFromGroup(String group, int max,String filtergroup){
        Collection<String> allUsers = groupManager.getUserNamesInGroup(group);
		Collection<String> filterUsers = groupManager.getUserNamesInGroup(filtergroup);
        List<UserDto>  userList = new ArrayList<>();
		int numAll=0;
		int numFilter=0;
		if(allUsers==null )
			return userList;
		Collection<String> theUsers;
		if("".equals( filtergroup)){
			theUsers=allUsers;
		}else{
			
			numAll= allUsers.size();
			if(filterUsers!=null)
				numFilter= filterUsers.size();
			if( numFilter==0 || numAll==0)
				return userList;
			if( numFilter>numAll){
				theUsers = groupManager.filterUsersInAllGroupsDirect(allUsers, Collections.singletonList(filtergroup) );
			}else{
				theUsers = groupManager.filterUsersInAllGroupsDirect(filterUsers, Collections.singletonList(group) );
			}
			
		}
        List<UserDto>  tmpUserList = new ArrayList<>();
        for(String userName:theUsers){
            ApplicationUser  user= userManagerJira.getUserByName(userName);
            if(user.isActive()) {
                long ts = getLastViewByUser(user);
                UserDto oUser= new UserDto(user, ts);
                tmpUserList.add(oUser);
            }
        }
        Collections.sort(tmpUserList, Comparator.comparing(UserDto::getTs));
        // A max of 0 keeps every entry; otherwise only the first max sorted entries are kept.
        int count=0;
        for(UserDto o: tmpUserList){
            if(max==0 || count<max)
                userList.add(o);
            count++;
        }
        return userList;
    }
	/**
	 * Moves the user from every enabled group they belong to into its paired disabled group,
	 * skipping pairs whose groups cannot be resolved. Nothing is caught here, so missing
	 * configuration throws to the caller.
	 */
	public static void moveUserToDisabled(ApplicationUser user){
		String group = DAO.getIUMGroups();
		String groupDisabled = DAO.getIUMGroupsDisabled();
		String[] groups=null; 
		String[] groupsDisabled=null; 
		if(group!=null)  groups=group.split(",");
		if(groupDisabled!=null)  groupsDisabled=groupDisabled.split(",");
        for(int i=0;i< groups.length;i++) {
			if (groupManager.isUserInGroup(user,groups[i])) {
				Group theGroup = groupManager.getGroup(groups[i]);
				Group thetoGroup = groupManager.getGroup(groupsDisabled[i]);
				if(theGroup !=null && thetoGroup!=null ){
					disableUserFromGroup( user, theGroup, thetoGroup,true);
				}
			}
		}		
	}


}
