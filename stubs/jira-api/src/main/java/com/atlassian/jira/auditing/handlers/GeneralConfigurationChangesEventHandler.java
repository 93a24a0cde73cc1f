// Stand-in for the host's audit handler for general configuration changes (host API).
package com.atlassian.jira.auditing.handlers;

import com.atlassian.jira.auditing.RecordRequest;
import com.atlassian.jira.event.property.BooleanApplicationPropertySetEvent;

public interface GeneralConfigurationChangesEventHandler {

    RecordRequest onGeneralConfigurationChanged(BooleanApplicationPropertySetEvent event);
}
