/*
 * Handles a change to a boolean application property by logging the property key and new value at
 * warning level. It returns null instead of building a RecordRequest.
 */
package de.landevex.jira.addon.IUM.listener;

import com.atlassian.jira.auditing.RecordRequest;
import com.atlassian.jira.auditing.handlers.GeneralConfigurationChangesEventHandler;
import com.atlassian.jira.event.property.BooleanApplicationPropertySetEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMChangesEventHandler implements GeneralConfigurationChangesEventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(IUMChangesEventHandler.class);


    @Override
    public RecordRequest onGeneralConfigurationChanged(final BooleanApplicationPropertySetEvent event) {

        // Key and value are appended right after the text with no separator.
        LOG.warn("IUMChangesEventHandler booleanPropertySetEvent" + event.getPropertyKey() + event.getPropertyValue());

        return null;
    }


}
