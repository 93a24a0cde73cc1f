// Stand-in for Jira's JiraThreadLocalUtils (host API): brackets work done on a thread the host did not start.
package com.atlassian.jira.util.thread;

import standin.host.RequestScope;

/** Such work starts and ends without thread-bound request state (user, request caches). */
public class JiraThreadLocalUtils {

    private JiraThreadLocalUtils() {
    }

    public static void preCall() {
        RequestScope.clear();
    }

    public static void postCall() {
        RequestScope.clear();
    }
}
