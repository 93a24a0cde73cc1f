// Stand-in for the host's checked exception AddException (host API).
package com.atlassian.jira.exception;

public class AddException extends Exception {

    public AddException() {
        super();
    }

    public AddException(String message) {
        super(message);
    }

    public AddException(String message, Throwable cause) {
        super(message, cause);
    }
}
