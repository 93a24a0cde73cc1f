// Stand-in for the host's user group (host API).
package com.atlassian.crowd.embedded.api;

public interface Group {

    String getName();
}
