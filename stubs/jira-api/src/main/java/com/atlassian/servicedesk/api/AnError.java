// Stand-in for com.atlassian.servicedesk.api.AnError (host API).
package com.atlassian.servicedesk.api;

public interface AnError {
}
