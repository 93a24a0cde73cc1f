// Stand-in for the host's JQL query builder (host API).
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import java.util.Arrays;
import java.util.stream.Collectors;

/** Builds a JQL query as text; the built query's toString() is the JQL. */
public class JqlQueryBuilder {

    private final Clauses where = new Clauses();

    private JqlQueryBuilder() {
    }

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder();
    }

    public JqlClauseBuilder where() {
        return where;
    }

    private static final class Clauses implements JqlClauseBuilder {
        private final StringBuilder jql = new StringBuilder();

        /**
         * Joins the words with spaces and never checks the order of calls, unlike Jira's clause
         * builder, which throws IllegalStateException for an out-of-place and() or not().
         */
        private JqlClauseBuilder append(String text) {
            if (jql.length() > 0) {
                jql.append(' ');
            }
            jql.append(text);
            return this;
        }

        @Override
        public JqlClauseBuilder and() {
            return append("AND");
        }

        @Override
        public JqlClauseBuilder assigneeIsEmpty() {
            return append("assignee is EMPTY");
        }

        @Override
        public JqlClauseBuilder not() {
            return append("NOT");
        }

        @Override
        public JqlClauseBuilder project(Long... projectIds) {
            return append("project in (" + Arrays.stream(projectIds).map(String::valueOf)
                    .collect(Collectors.joining(", ")) + ")");
        }

        @Override
        public JqlClauseBuilder unresolved() {
            return append("resolution is EMPTY");
        }

        @Override
        public Query buildQuery() {
            // The query holds only this text, unlike Jira's Query, which holds a where clause.
            final String text = jql.toString();
            return new Query() {
                @Override
                public String toString() {
                    return text;
                }
            };
        }
    }
}
