// Stand-in for the host's monthly-active-user event service (host API).
package com.atlassian.jira.event.mau;

public interface MauEventService {
}
