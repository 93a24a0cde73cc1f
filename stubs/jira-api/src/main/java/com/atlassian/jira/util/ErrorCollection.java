// Stand-in for the host's error collection (host API).
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Error messages gathered by a host service; empty means no error. */
public class ErrorCollection {

    private final List<String> errorMessages = new ArrayList<>();

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public List<String> getErrorMessages() {
        return Collections.unmodifiableList(errorMessages);
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }

    @Override
    public String toString() {
        return "Errors: " + errorMessages;
    }
}
