/*
 * Tracks authenticated Jira HTTP sessions in its own map keyed by servlet session id, kept apart
 * from the base tracker's bookkeeping. The static recordInteraction filters incoming requests and
 * passes them to the shared instance. That instance keeps only non-REST, page-like URIs and then
 * creates or updates the map entry. Each update first purges stale entries through the deletion
 * strategy. It then writes the interaction to the database when forced, when a user in the
 * configured groups is first seen in a new session, or when more than INTERVAL ms have passed
 * since the stored last access. Readers use snapshots, the invalid-flag checks and the recent-user
 * list.
 */
package de.landevex.jira.addon.IUM.servlet.session;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.http.HttpRequestType;
import com.atlassian.jira.web.filters.accesslog.AccessLogIPAddressUtil;
import com.atlassian.jira.web.session.currentusers.JiraUserSession;
import com.atlassian.jira.web.session.currentusers.JiraUserSessionTracker;
import com.google.common.collect.Lists;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LandevexUserSessionTracker extends JiraUserSessionTracker {

	private static final Logger log = LoggerFactory.getLogger(LandevexUserSessionTracker.class);

	public static final String URI_IMAGE = "/plugins/servlet/ium-image";
	public static final String URI_NFJ = "/plugins/servlet/nfj/";

	/**
	 * Runs on every recorded interaction, before the lookup, so stale entries are removed from
	 * landevexSessionMap before a new one can be added.
	 */
	private final LandevexUserSessionTrackerDeletionStrategy deletionStrategy = new LandevexUserSessionTrackerDeletionStrategy();

	
	
    
	/**
	 * Created lazily by getInstance; the constructor is public, so other instances with their own
	 * separate maps can still exist.
	 */
	private static LandevexUserSessionTracker instance=null;  
	
	/**
	 * Captured once at construction and read only when a new session entry is created, to check
	 * the logged-in user's group membership.
	 */
	private JiraAuthenticationContext jiraAuthenticationContext; 
	
	public LandevexUserSessionTracker()
	{
		jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
	}
	
	/**
	 * Synchronized so that concurrent first callers create just one instance; it always returns a
	 * non-null tracker.
	 */
	public static synchronized LandevexUserSessionTracker getInstance() {	
        if(instance == null) {  
                instance = new LandevexUserSessionTracker();  
        }  
         
        return instance;  
	}
	  
	
	
	/**
	 * Intercepts interaction with a Request made via the HTTP protocol, and record it for a session.
	 *
	 * @param httpServletRequest the request associated with the session to record.
	 */
	public static void recordInteraction(HttpServletRequest httpServletRequest) {
		
		// Requests without a remote user are not recorded.
		if (httpServletRequest == null)
		{
			return;
		}
		
		String userName = httpServletRequest.getRemoteUser();
		String requestURI = httpServletRequest.getRequestURI();
		
		if (userName == null || requestURI == null)
		{
			return;
		}
		
		// getSession(false) does not create a session, and sessions reported as new are skipped,
		// so the first request of a session is not recorded here.
		final HttpSession httpSession = httpServletRequest.getSession(false);

		if (httpSession != null && !httpSession.isNew())
		{
			// Image and nfj servlet requests neither create entries nor refresh the last access
			// time.
			if (requestURI.contains(URI_IMAGE))
			{
				return;
			}

			
			if (requestURI.contains(URI_NFJ))
			{
				return;
			}
			
			LandevexUserSessionTracker tracker = getInstance();
			if (tracker != null) 
			{
				tracker.recordInteractionImpl(httpServletRequest);
			}
		}
	}
	
	/**
	 * Forces a session interaction record to be kept.
	 *
	 * @param httpServletRequest the request associated with the session to record.
	 */
	public static void forceRecordDBInteraction(final HttpServletRequest httpServletRequest){
		// Unlike recordInteraction, this skips the URI filters and the new-session check and
		// passes force=true, so the database write ignores INTERVAL. Without an existing servlet
		// session nothing is recorded. The remote user may be null here.
		final HttpSession httpSession = httpServletRequest.getSession(false);
		final LandevexUserSessionTracker tracker = getInstance();
		if(tracker != null && httpSession != null){
			final String httpSessionId = httpSession.getId();
			final String asessionId=(String) httpServletRequest.getAttribute("jira.request.assession.id");
			tracker.recordInteractionImpl(httpSessionId, httpServletRequest, httpServletRequest.getRemoteUser(), new LandevexMutableSessionFactory() {
				@Override
				public LandevexMutableJiraUserSession createUserSession() {
					return new LandevexMutableJiraUserSession(HttpRequestType.HTTP, httpSessionId, asessionId);
				}
			}, true);
		}
	}
	
	/**
	 * Returns false only for a null or empty id. Any other id returns true even when no entry
	 * exists. The entry is removed, so a later isMarkSessionAsInvalid for the same id returns
	 * false.
	 */
	public boolean markSessionAsInvalid(String sessionId)
	{
		if (StringUtils.isEmpty(sessionId))
		{
			return false;
		}
		
		LandevexMutableJiraUserSession session = landevexSessionMap.get(sessionId);
		
		if (session != null)
		{
			session.setInvalidateSessionFlag(false);
			landevexSessionMap.remove(sessionId);
		}
		
		return true;
	}
	
	/**
	 * Returns false for empty or unknown ids; otherwise it returns the flag stored on the entry.
	 */
	public boolean isMarkSessionAsInvalid(String sessionId)
	{
		if (StringUtils.isEmpty(sessionId))
		{
			return false;
		}
		
		LandevexMutableJiraUserSession session = landevexSessionMap.get(sessionId);
		
		if (session == null)
		{
			return false;
		}
		
		return session.getInvalidateSessionFlag();
	}
	
	/**
	 * Returns a snapshot copy of the current list of active user 
	 * sessions. The returned list is a copy and any changes to it will not be
	 * reflected in the actual list of user sessions.
	 *
	 * @return a list of {@link JiraUserSession}s representing the active user
	 *  sessions.
	 */
	public List<JiraUserSession> getLandevexSnapshot()
    {
        // Iteration over the ConcurrentHashMap is weakly consistent, so entries added or removed
        // during the loop may or may not appear. The size is only a capacity hint.
        List<JiraUserSession> userSessions = Lists.newArrayListWithCapacity(landevexSessionMap.size());
        
        for(Iterator iter = landevexSessionMap.values().iterator(); iter.hasNext();)
        {
            LandevexMutableJiraUserSession jiraUserSession = (LandevexMutableJiraUserSession) iter.next();
            userSessions.add(new SnapshotLandevexUserSession(jiraUserSession));
        }

        // Reversing the inherited BY_LAST_ACCESS_TIME comparator puts the most recently accessed
        // sessions first.
        Collections.sort(userSessions, Collections.reverseOrder(BY_LAST_ACCESS_TIME));

        return userSessions;
    }

	

	protected void recordInteractionImpl(final HttpServletRequest httpServletRequest)
	{
		final String asessionId=(String) httpServletRequest.getAttribute("jira.request.assession.id");
		recordHttpInteraction(httpServletRequest, asessionId);

	}
    
	

	private HttpRequestType determineRequestType(final HttpServletRequest httpServletRequest)
	{
		// For example, a shortened URL "/rest/api/2/issue" yields REST, which
		// recordHttpInteraction ignores, while "/browse/ABC-1" yields HTTP.
		final String path = AccessLogIPAddressUtil.getShortenedRequestUrl(httpServletRequest);
		return path.startsWith("/rest/") ? HttpRequestType.REST : HttpRequestType.HTTP;
	}
	
	private void recordHttpInteraction(HttpServletRequest httpServletRequest, String asessionId)
	{
		final HttpSession httpSession = httpServletRequest.getSession(false);
	    if (httpSession != null) {
	        final String httpSessionId = httpSession.getId();
	        final HttpRequestType httpRequestType = determineRequestType(httpServletRequest);
	        // Records only plain HTTP requests that have a remote user and a URI containing
	        // /secure, /browse, /servlet or /plugins, or equal to the context root. With context
	        // path "/jira", for example, "/jira/" matches. Force is false, so the INTERVAL
	        // throttle applies.
	        if (httpRequestType == HttpRequestType.HTTP && httpServletRequest.getRemoteUser() != null && (
						(httpServletRequest.getRequestURI() == null) ||
						(httpServletRequest != null && (
							(httpServletRequest.getRequestURI().contains("/secure")) ||
							(httpServletRequest.getRequestURI().contains("/browse")) ||
							(httpServletRequest.getRequestURI().contains("/servlet")) ||
							(httpServletRequest.getRequestURI().contains("/plugins")) ||
							(httpServletRequest.getRequestURI().equals( httpServletRequest.getContextPath() + "/"))
													)
						)
	        		)
			)
	        {
	        	recordInteractionImpl(httpSessionId, httpServletRequest, httpServletRequest.getRemoteUser(), 
	                    new LandevexMutableSessionFactory() 
	                    {
	        				@Override
	        				public LandevexMutableJiraUserSession createUserSession()
	                        {
	                            return new LandevexMutableJiraUserSession(HttpRequestType.HTTP, httpSessionId, asessionId);
	                        }
	                    }, false);
	        }
	    }
	}
    
	
    /**
     * Keyed by HTTP session id. Values are mutable session objects that concurrent requests of the
     * same session update together.
     */
    private final ConcurrentMap<String, LandevexMutableJiraUserSession> landevexSessionMap =
            new ConcurrentHashMap<String, LandevexMutableJiraUserSession>();
    
    private interface LandevexMutableSessionFactory {
        LandevexMutableJiraUserSession createUserSession();
    }
    
    /**
     * Milliseconds: without force, the same session is written to the database at most once per 15
     * seconds.
     */
    public static final long INTERVAL = 15000;
    
    private void recordInteractionImpl(final String sessionId, final HttpServletRequest httpServletRequest,
                                       final String userName, final LandevexMutableSessionFactory sessionFactory, 
                                       final boolean force)
	{

		deletionStrategy.deleteStaleSessions(landevexSessionMap);
		LandevexMutableJiraUserSession userSession;
		
		// Forces the interaction to be written to the database.
		boolean writeToDatabase = force;
		
		userSession = landevexSessionMap.get(sessionId);
		if (userSession == null)
		{
			final LandevexMutableJiraUserSession newSession = sessionFactory.createUserSession();
			// putIfAbsent settles races between simultaneous first requests of one session. Only
			// the thread whose insert succeeded (previousValue null) can trigger the group-based
			// database write, and the other thread adopts the stored entry.
			final LandevexMutableJiraUserSession previousValue = landevexSessionMap.putIfAbsent(sessionId, newSession);
			 
			// A new session of a user in the IUM groups is always written to the database.
			if (previousValue == null 
					&& jiraAuthenticationContext.getLoggedInUser() != null 
					&& IntelligentUserManagerHelper.isUserInGroups(jiraAuthenticationContext.getLoggedInUser(), DAO.getIUMGroups()))
			{
				writeToDatabase = true;
			}
				
            userSession = previousValue != null ? previousValue : newSession;
		}
		long currentTime = System.currentTimeMillis();
		// Write to the database when forced or when the last access is older than INTERVAL.
		if(writeToDatabase || (currentTime - userSession.getLastAccessTime().getTime()) > INTERVAL)
		{
			userSession.recordInteraction(httpServletRequest, userName);
			userSession.recordInteractionDB();
			userSession.recordLastActivity();
		}
		else
		{
			userSession.recordInteraction(httpServletRequest, userName);
		}
	}
	
	public List<String> getLatestUsersFromSession()
	{
		
		List<String> latestUsers = new ArrayList<String>();

		long currentTime = System.currentTimeMillis();
		//get the latest users information from current session within a minute
		for(LandevexMutableJiraUserSession landevexSession: landevexSessionMap.values())
		{
			// The window is 60000 ms, one minute. Names are lowercased, entries without a user
			// name are skipped, and a user with several sessions can appear more than once.
			if(landevexSession.getUserName() != null && (currentTime - landevexSession.getLastAccessTime().getTime()) < 60000)
			{
				latestUsers.add(landevexSession.getUserName().toLowerCase());
			}
		}
		
		return latestUsers;
	}
}
