// Stand-in for the host's checked exception CreateException (host API).
package com.atlassian.jira.exception;

public class CreateException extends Exception {

    public CreateException() {
        super();
    }

    public CreateException(String message) {
        super(message);
    }

    public CreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
