// Stand-in for com.codebarrel.automation.api.thirdparty.context.ComponentInputs (host API).
package com.codebarrel.automation.api.thirdparty.context;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public interface ComponentInputs {
    Collection<Issue> getIssues();

    Map<String, Object> getInputs();

    Optional<String> getInitiatorKey();
}
