// Stand-in for the host's directory exception InvalidGroupException (host API).
package com.atlassian.crowd.exception.embedded;

public class InvalidGroupException extends Exception {

    public InvalidGroupException() {
        super();
    }

    public InvalidGroupException(String message) {
        super(message);
    }

    public InvalidGroupException(String message, Throwable cause) {
        super(message, cause);
    }
}
