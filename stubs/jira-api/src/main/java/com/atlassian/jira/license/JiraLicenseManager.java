// Stand-in for Jira's JiraLicenseManager (host API): the host's licences per application.
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

import io.atlassian.fugue.Option;

public interface JiraLicenseManager {

    Option<LicenseDetails> getLicense(ApplicationKey key);
}
