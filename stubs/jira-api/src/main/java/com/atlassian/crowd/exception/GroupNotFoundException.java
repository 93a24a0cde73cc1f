// Stand-in for the host's directory exception GroupNotFoundException (host API).
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends Exception {

    public GroupNotFoundException() {
        super();
    }

    public GroupNotFoundException(String message) {
        super(message);
    }

    public GroupNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
