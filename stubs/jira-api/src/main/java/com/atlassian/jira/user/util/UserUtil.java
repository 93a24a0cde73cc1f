// Stand-in for Jira's UserUtil (host API): users by group, and group membership changes.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;

public interface UserUtil {

    ApplicationUser getUserByKey(String userKey);

    Set<ApplicationUser> getAllUsersInGroupNamesUnsorted(Collection<String> groupNames);

    SortedSet<ApplicationUser> getAllUsersInGroupNames(Collection<String> groupNames);

    SortedSet<String> getGroupNamesForUser(String userName);

    void addUserToGroup(Group group, ApplicationUser user) throws PermissionException, AddException;

    void removeUserFromGroup(Group group, ApplicationUser user) throws PermissionException, RemoveException;
}
