// Stand-in for Jira's MessageHandlerErrorCollector (host API): collects a mail handler's errors.
package com.atlassian.jira.service.util.handler;

public interface MessageHandlerErrorCollector {
}
