/*
 * Defines a user event with two custom type codes and factory methods that build one and store a
 * single flag in its params.
 */
package de.landevex.jira.addon.IUM.listener;

import com.atlassian.jira.event.user.UserEvent;
import com.atlassian.jira.user.ApplicationUser;

public class IUMEvent extends UserEvent {

    /**
     * Passed to UserEvent as the event type and marks events built by createIUMEvent2Job.
     */
    public static final int IUM_EVENTTYPE_JOB = 1000;
    public static final int IUM_EVENTTYPE_LOGGER = 1001;

    public IUMEvent(ApplicationUser user, int eventType) {
        super(user, eventType);
    }

    public static IUMEvent createIUMEvent2Logger(ApplicationUser user, Boolean isLogger) {
        IUMEvent iumEvent = new IUMEvent(user, IUM_EVENTTYPE_LOGGER);
        // Stored under "isLogger". A null flag is passed on as given.
        iumEvent.getParams().put("isLogger", isLogger);
        return iumEvent;

    }

    public static IUMEvent createIUMEvent2Job(ApplicationUser user, Boolean isStarted) {
        IUMEvent iumEvent = new IUMEvent(user, IUM_EVENTTYPE_JOB);
        // The isStarted flag is stored under the key "job".
        iumEvent.getParams().put("job", isStarted);
        return iumEvent;

    }
}
