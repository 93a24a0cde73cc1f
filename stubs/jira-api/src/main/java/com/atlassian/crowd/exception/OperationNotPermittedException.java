// Stand-in for the host's directory exception OperationNotPermittedException (host API).
package com.atlassian.crowd.exception;

public class OperationNotPermittedException extends Exception {

    public OperationNotPermittedException() {
        super();
    }

    public OperationNotPermittedException(String message) {
        super(message);
    }

    public OperationNotPermittedException(String message, Throwable cause) {
        super(message, cause);
    }
}
