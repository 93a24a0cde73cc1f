// Stand-in for Jira's UserFilter (host API): limits a user search to groups and project roles.
package com.atlassian.jira.user;

import java.util.Collection;
import java.util.Set;

public class UserFilter {

    private final boolean enabled;
    private final Collection<Long> roleIds;
    private final Set<String> groups;

    public UserFilter(boolean enabled, Collection<Long> roleIds, Set<String> groups) {
        this.enabled = enabled;
        this.roleIds = roleIds;
        this.groups = groups;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Collection<Long> getRoleIds() {
        return roleIds;
    }

    public Set<String> getGroups() {
        return groups;
    }
}
