// Stand-in for the host's directory exception OperationFailedException (host API).
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {

    public OperationFailedException() {
        super();
    }

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
