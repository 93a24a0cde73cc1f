/*
 * Carries one seat change or activity of a user to listeners through the Jira event system,
 * together with the group name it concerns and its type. The AsynchronousPreferred marker asks for
 * delivery off the publishing thread. All three fields are final and set once, either through the
 * constructor or through createUserActionEvent4Type.
 */
package de.landevex.jira.addon.IUM.analytical;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Event for the per-user activity analytics ({@link UserActivity}).
 */
@AsynchronousPreferred
public class UserActionEvent extends AbstractEvent {

    /**
     * May be null; toString guards against that, but listeners must check it themselves.
     */
    private final ApplicationUser user;
    private final String groupName;
    private final UserActionEventType eventType;

    public UserActionEvent(ApplicationUser user, String groupName, UserActionEventType eventType) {
        this.user = user;
        this.groupName = groupName;
        this.eventType = eventType;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public String getGroupName() {
        return groupName;
    }

    public UserActionEventType getEventType() {
        return eventType;
    }

    public static UserActionEvent createUserActionEvent4Type(ApplicationUser user, String groupName, UserActionEventType userActionEventType) {
        return new UserActionEvent(user, groupName, userActionEventType);
    }

    @Override
    public String toString() {
        // time is inherited from AbstractEvent; a null user prints as null instead of failing.
        return "UserActionEvent{" +
                "user=" + (user != null ? user.getName() : null) +
                ", groupName='" + groupName + '\'' +
                ", eventType=" + eventType +
                ", time=" + time +
                '}';
    }
}
