// Stand-in for Jira's MessageHandlerExecutionMonitor (host API): watches one mail handler run.
package com.atlassian.jira.service.util.handler;

public interface MessageHandlerExecutionMonitor extends MessageHandlerErrorCollector {
}
