// Stand-in for com.codebarrel.automation.api.thirdparty.context.ErrorCollectionImpl (host API).
package com.codebarrel.automation.api.thirdparty.context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the errors by field; a later error for the same field replaces the earlier one. */
public class ErrorCollectionImpl implements ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();

    public ErrorCollectionImpl() {
    }

    @Override
    public void addError(String field, String message) {
        errors.put(field, message);
    }

    @Override
    public Map<String, String> getErrors() {
        return Collections.unmodifiableMap(errors);
    }

    @Override
    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    @Override
    public String toString() {
        return errors.toString();
    }
}
