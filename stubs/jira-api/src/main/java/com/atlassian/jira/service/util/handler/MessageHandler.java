// Stand-in for Jira's MessageHandler (host API): handles mail fetched by a mail service.
package com.atlassian.jira.service.util.handler;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

public interface MessageHandler {

    void init(Map<String, String> params, MessageHandlerErrorCollector errorCollector);

    /** True when the mail may be deleted. */
    boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException;
}
