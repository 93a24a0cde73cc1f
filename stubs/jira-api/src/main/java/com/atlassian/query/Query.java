// Stand-in for com.atlassian.query.Query (host API).
package com.atlassian.query;

public interface Query {
}
