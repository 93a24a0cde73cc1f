// Stand-in for com.atlassian.scheduler.cron.CronSyntaxException (host API).
package com.atlassian.scheduler.cron;

/**
 * Unchecked here; library's is checked.
 */
public class CronSyntaxException extends RuntimeException {
    public CronSyntaxException(String message) {
        super(message);
    }

    public CronSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
