/*
 * Implements GroupService as a Spring service by passing each call directly to Jira's
 * GroupManager. The manager is imported from the host and supplied through the constructor. The
 * class keeps no state besides that reference.
 */
package de.landevex.jira.addon.IUM.service.impl;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.service.GroupService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GroupServiceImpl implements GroupService {

    private static final Logger log = LoggerFactory.getLogger(GroupServiceImpl.class);

    @ComponentImport
    private final GroupManager groupManager;

    public GroupServiceImpl(GroupManager groupManager) {
        this.groupManager = groupManager;
    }


    @Override
    public boolean groupExists(String groupName) {
        return groupManager.groupExists(groupName);
    }

    @Override
    public Group createGroup(String groupName) throws InvalidGroupException, OperationNotPermittedException {
        // InvalidGroupException and OperationNotPermittedException from the manager reach the
        // caller unchanged. No existence check happens here, so callers that must avoid creating a
        // group twice call groupExists first.
        return groupManager.createGroup(groupName);
    }
}
