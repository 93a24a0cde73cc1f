// Stand-in for the jira-mail-plugin's FingerprintChecker (host API): spots mail the host sent itself.
package com.atlassian.jira.plugins.mail.handlers.fingerprint;

public interface FingerprintChecker {
}
