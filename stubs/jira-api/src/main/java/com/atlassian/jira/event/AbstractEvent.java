// Stand-in for the host's base event (host API).
package com.atlassian.jira.event;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** An event with the time it was made and a map of parameters. */
public abstract class AbstractEvent {

    protected Date time;
    private final Map<String, Object> params = new HashMap<>();

    protected AbstractEvent() {
        this.time = new Date();
    }

    public Date getTime() {
        return time;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
