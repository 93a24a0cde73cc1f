// Stand-in for the host's user with directory attributes (host API).
package com.atlassian.crowd.embedded.api;

public interface UserWithAttributes {

    String getValue(String key);
}
