// Stand-in for the host's user search service (host API).
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface UserSearchService {

    List<ApplicationUser> findUsers(String query, UserSearchParams params);

    Iterable<ApplicationUser> findUsersByEmail(String email);
}
