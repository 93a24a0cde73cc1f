/*
 * Defines the group operations the add-on needs: checking whether a named group exists and
 * creating one, which can fail with Crowd exceptions.
 */
package de.landevex.jira.addon.IUM.service;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;

public interface GroupService {

    boolean groupExists(String groupName);

    Group createGroup(String groupName) throws InvalidGroupException, OperationNotPermittedException;

}
