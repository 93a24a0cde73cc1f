// Stand-in for the host's checked exception PermissionException (host API).
package com.atlassian.jira.exception;

public class PermissionException extends Exception {

    public PermissionException() {
        super();
    }

    public PermissionException(String message) {
        super(message);
    }

    public PermissionException(String message, Throwable cause) {
        super(message, cause);
    }
}
