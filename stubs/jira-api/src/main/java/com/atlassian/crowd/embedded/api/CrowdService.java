// Stand-in for the host's Crowd user directory service (host API).
package com.atlassian.crowd.embedded.api;

public interface CrowdService {

    UserWithAttributes getUserWithAttributes(String name);
}
