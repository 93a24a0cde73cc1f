// Stand-in for Jira's GroupManager (host API): the host's groups and their members.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {

    boolean groupExists(String groupName);

    Group getGroup(String groupName);

    Group createGroup(String groupName) throws OperationNotPermittedException, InvalidGroupException;

    boolean isUserInGroup(ApplicationUser user, Group group);

    boolean isUserInGroup(ApplicationUser user, String groupName);

    boolean isUserInGroup(String userName, String groupName);

    int getUsersInGroupCount(Group group);

    int getUsersInGroupCount(String groupName);

    Collection<ApplicationUser> getUsersInGroup(Group group);

    Collection<ApplicationUser> getUsersInGroup(String groupName);

    Collection<String> getUserNamesInGroup(String groupName);

    Collection<String> getGroupNamesForUser(ApplicationUser user);

    /** The user names among {@code userNames} that are direct members of every group in {@code groupNames}. */
    Collection<String> filterUsersInAllGroupsDirect(Collection<String> userNames, Collection<String> groupNames);

    void addUserToGroup(ApplicationUser user, Group group) throws OperationNotPermittedException;
}
