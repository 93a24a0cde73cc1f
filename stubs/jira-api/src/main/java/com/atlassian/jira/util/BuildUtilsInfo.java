// Stand-in for Jira's BuildUtilsInfo (host API): the host's version.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {

    /** Major, minor and patch number of the host version. */
    int[] getVersionNumbers();
}
