// Stand-in for com.codebarrel.automation.api.thirdparty.context.ErrorCollection (host API).
package com.codebarrel.automation.api.thirdparty.context;

import java.util.Map;

public interface ErrorCollection {
    void addError(String field, String message);

    /** The errors by field, in the order they were added. */
    Map<String, String> getErrors();

    boolean hasAnyErrors();
}
