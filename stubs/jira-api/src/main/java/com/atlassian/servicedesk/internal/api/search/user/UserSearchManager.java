// Stand-in for com.atlassian.servicedesk.internal.api.search.user.UserSearchManager (host API).
package com.atlassian.servicedesk.internal.api.search.user;

import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.user.ApplicationUser;

import java.util.stream.Stream;

public interface UserSearchManager {
    Stream<ApplicationUser> search(String query, UserSearchParams params);
}
