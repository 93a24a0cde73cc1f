// Stand-in for com.atlassian.scheduler.SchedulerHistoryService (host API).
package com.atlassian.scheduler;

public interface SchedulerHistoryService {
}
