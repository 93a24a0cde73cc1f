// Stand-in for Jira's Scheme (host API): a scheme (e.g. permission scheme) of the host.
package com.atlassian.jira.scheme;

public class Scheme {
}
