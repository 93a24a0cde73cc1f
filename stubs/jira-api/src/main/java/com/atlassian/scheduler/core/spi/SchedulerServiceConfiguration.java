// Stand-in for com.atlassian.scheduler.core.spi.SchedulerServiceConfiguration (host API).
package com.atlassian.scheduler.core.spi;

import java.util.TimeZone;

public interface SchedulerServiceConfiguration {
    TimeZone getDefaultTimeZone();
}
