// Stand-in for the host's application role (host API).
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import java.util.Set;

public interface ApplicationRole {

    ApplicationKey getKey();

    int getNumberOfSeats();

    Set<Group> getGroups();
}
