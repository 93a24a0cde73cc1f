// Stand-in for Jira's LicensedApplications (host API): the applications a host licence covers.
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

public interface LicensedApplications {

    int getUserLimit(ApplicationKey key);
}
