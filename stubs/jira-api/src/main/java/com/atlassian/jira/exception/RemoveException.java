// Stand-in for the host's checked exception RemoveException (host API).
package com.atlassian.jira.exception;

public class RemoveException extends Exception {

    public RemoveException() {
        super();
    }

    public RemoveException(String message) {
        super(message);
    }

    public RemoveException(String message, Throwable cause) {
        super(message, cause);
    }
}
