// Stand-in for com.atlassian.servicedesk.api.ServiceDesk (host API).
package com.atlassian.servicedesk.api;

public interface ServiceDesk {
}
