// Stand-in for Jira's LicenseDetails (host API): one installed host licence.
package com.atlassian.jira.license;

import com.atlassian.extras.api.jira.JiraLicense;

public interface LicenseDetails {

    JiraLicense getJiraLicense();

    LicensedApplications getLicensedApplications();
}
