// Stand-in for Jira's MessageHandlerContext (host API): what a mail handler runs in.
package com.atlassian.jira.service.util.handler;

public interface MessageHandlerContext {

    MessageHandlerExecutionMonitor getMonitor();
}
