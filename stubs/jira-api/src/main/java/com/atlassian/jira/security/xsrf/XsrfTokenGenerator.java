// Stand-in for Jira's XsrfTokenGenerator (host API): makes XSRF tokens.
package com.atlassian.jira.security.xsrf;

public interface XsrfTokenGenerator {

    String generateToken();
}
