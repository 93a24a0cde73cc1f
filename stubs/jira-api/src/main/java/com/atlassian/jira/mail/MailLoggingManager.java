// Stand-in for Jira's MailLoggingManager (host API): the level of the host's mail logs.
package com.atlassian.jira.mail;

import org.apache.log4j.Level;

public interface MailLoggingManager {

    void setIncomingMailLoggingLevel(Level level);
}
