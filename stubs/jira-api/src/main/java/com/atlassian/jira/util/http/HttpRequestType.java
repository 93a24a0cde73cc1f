// Stand-in for Jira's HttpRequestType (host API): the kind of an HTTP request.
package com.atlassian.jira.util.http;

public enum HttpRequestType {
    HTTP, REST
}
