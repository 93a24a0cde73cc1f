// Stand-in for Jira's JiraThreadLocalUtils (host API): brackets work done on a thread the host did not start.
package com.atlassian.jira.util.thread;

public class JiraThreadLocalUtils {

    private JiraThreadLocalUtils() {
    }

    /** The stand-in host keeps no per-thread state to set up. */
    public static void preCall() {
    }

    /** The stand-in host keeps no per-thread state to clean up. */
    public static void postCall() {
    }
}
