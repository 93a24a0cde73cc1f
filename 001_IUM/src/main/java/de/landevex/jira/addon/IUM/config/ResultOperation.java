/*
 * Pairs a success flag with a message as a mutable bean. The no-argument constructor leaves status
 * false and message null, so an unset result reads as a failure.
 */
package de.landevex.jira.addon.IUM.config;

/**
 * Outcome of a database operation: whether it succeeded and what it reported.
 */
public class ResultOperation {

    private boolean status;
    private String message;

    public ResultOperation() {
    }

    public ResultOperation(boolean status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
