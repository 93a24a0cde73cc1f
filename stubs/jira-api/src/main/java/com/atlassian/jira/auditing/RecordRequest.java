// Stand-in for the host's audit record request (host API).
package com.atlassian.jira.auditing;

public class RecordRequest {
}
