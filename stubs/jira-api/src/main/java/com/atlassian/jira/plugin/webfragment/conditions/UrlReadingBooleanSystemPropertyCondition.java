// Stand-in for Jira's UrlReadingBooleanSystemPropertyCondition (host API): base of web fragment conditions.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

/**
 * A web fragment condition whose answer is {@link #isConditionTrue()}; {@link #queryKey()} names it
 * in the URL of the resources it guards.
 */
public abstract class UrlReadingBooleanSystemPropertyCondition implements Condition {

    protected abstract String queryKey();

    protected abstract boolean isConditionTrue();

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        return isConditionTrue();
    }
}
