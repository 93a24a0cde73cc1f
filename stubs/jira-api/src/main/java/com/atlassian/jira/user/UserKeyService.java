// Stand-in for Jira's UserKeyService (host API): maps user names to user keys.
package com.atlassian.jira.user;

public interface UserKeyService {
}
