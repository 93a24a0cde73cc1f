// Stand-in for Jira's TimeZoneManager (host API): the host's time zones.
package com.atlassian.jira.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {

    TimeZone getDefaultTimezone();
}
