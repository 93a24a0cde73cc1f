// Stand-in for the jira-mail-plugin's DefaultFingerprintChecker (host API): the shared FingerprintChecker.
package com.atlassian.jira.plugins.mail.handlers.fingerprint;

public class DefaultFingerprintChecker implements FingerprintChecker {

    private static final DefaultFingerprintChecker INSTANCE = new DefaultFingerprintChecker();

    public static FingerprintChecker getInstance() {
        return INSTANCE;
    }
}
