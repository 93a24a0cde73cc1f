// Stand-in for the host's home directory (host API).
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {

    File getHome();

    File getLocalHome();
}
