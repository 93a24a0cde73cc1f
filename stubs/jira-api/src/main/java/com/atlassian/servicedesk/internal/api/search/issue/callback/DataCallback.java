// Stand-in for com.atlassian.servicedesk.internal.api.search.issue.callback.DataCallback (host API).
package com.atlassian.servicedesk.internal.api.search.issue.callback;

import java.util.Set;

public interface DataCallback {
    Set<String> getFields();

    void fieldData(Long issueId, String issueKey, String fieldName, String value);

    void documentComplete(Long issueId, String issueKey);
}
