// Stand-in for the host's JQL clause builder (host API).
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

public interface JqlClauseBuilder {

    JqlClauseBuilder and();

    JqlClauseBuilder assigneeIsEmpty();

    JqlClauseBuilder not();

    JqlClauseBuilder project(Long... projectIds);

    JqlClauseBuilder unresolved();

    Query buildQuery();
}
