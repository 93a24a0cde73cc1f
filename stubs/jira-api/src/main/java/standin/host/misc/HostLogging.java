// Stand-in for the host's log settings (LoggingManager, MailLoggingManager): sets the levels of log4j loggers.
package standin.host.misc;

import com.atlassian.jira.cluster.logging.LoggingManager;
import com.atlassian.jira.mail.MailLoggingManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import standin.host.HostComponent;

/** Log levels on log4j 1.2 (the runner binds the logs to it); the incoming mail log is that of the mail handlers' package. */
@HostComponent
public class HostLogging implements LoggingManager, MailLoggingManager {

    static final String INCOMING_MAIL_LOGGER = "com.atlassian.jira.plugins.mail";

    public HostLogging() {
    }

    @Override
    public void setLogLevel(String loggerName, String levelName) {
        Level level = Level.toLevel(levelName, null);
        if (level == null) {
            throw new IllegalArgumentException("unknown log level " + levelName);
        }
        Logger.getLogger(loggerName).setLevel(level);
    }

    @Override
    public void setIncomingMailLoggingLevel(Level level) {
        Logger.getLogger(INCOMING_MAIL_LOGGER).setLevel(level);
    }
}
