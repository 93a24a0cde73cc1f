// Stand-in for the host's user search parameters (host API).
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.UserFilter;
import java.util.Collection;

/** What a user search returns: active/inactive users, filters, and how many. */
public class UserSearchParams {

    private final boolean allowEmptyQuery;
    private final boolean includeActive;
    private final boolean includeInactive;
    private final boolean ignorePermissionCheck;
    private final UserFilter filter;
    private final Collection<Long> projectIds;
    private final Integer maxResults;

    private UserSearchParams(Builder builder) {
        this.allowEmptyQuery = builder.allowEmptyQuery;
        this.includeActive = builder.includeActive;
        this.includeInactive = builder.includeInactive;
        this.ignorePermissionCheck = builder.ignorePermissionCheck;
        this.filter = builder.filter;
        this.projectIds = builder.projectIds;
        this.maxResults = builder.maxResults;
    }

    public boolean allowEmptyQuery() {
        return allowEmptyQuery;
    }

    public boolean includeActive() {
        return includeActive;
    }

    public boolean includeInactive() {
        return includeInactive;
    }

    public boolean ignorePermissionCheck() {
        return ignorePermissionCheck;
    }

    public UserFilter getUserFilter() {
        return filter;
    }

    public Collection<Long> getProjectIds() {
        return projectIds;
    }

    /** The most users returned, or null for no limit. */
    public Integer getMaxResults() {
        return maxResults;
    }

    public static class Builder {
        private boolean allowEmptyQuery;
        private boolean includeActive = true;
        private boolean includeInactive;
        private boolean ignorePermissionCheck;
        private UserFilter filter;
        private Collection<Long> projectIds;
        private Integer maxResults;

        public Builder() {
        }

        public Builder(int maxResults) {
            this.maxResults = maxResults;
        }

        public UserSearchParams build() {
            return new UserSearchParams(this);
        }

        public Builder allowEmptyQuery(boolean allowEmptyQuery) {
            this.allowEmptyQuery = allowEmptyQuery;
            return this;
        }

        public Builder filter(UserFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder filterByProjectIds(Collection<Long> projectIds) {
            this.projectIds = projectIds;
            return this;
        }

        public Builder ignorePermissionCheck(boolean ignorePermissionCheck) {
            this.ignorePermissionCheck = ignorePermissionCheck;
            return this;
        }

        public Builder includeActive(boolean includeActive) {
            this.includeActive = includeActive;
            return this;
        }

        public Builder includeInactive(boolean includeInactive) {
            this.includeInactive = includeInactive;
            return this;
        }

        public Builder maxResults(Integer maxResults) {
            this.maxResults = maxResults;
            return this;
        }
    }
}
