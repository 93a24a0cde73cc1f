/*
 * Plain Condition that forwards every display check to the injected ConditionEvaluator with
 * ConditionType.SIDELICENSED.
 */
package de.landevex.jira.addon.IUM.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import javax.inject.Inject;

/**
 * Condition of Plugin to check the side license
 */
public class IsPluginSideLicensedCondition implements Condition {

    private final ConditionEvaluator conditionEvaluator;

    @Inject
    public IsPluginSideLicensedCondition(ConditionEvaluator conditionEvaluator){

        this.conditionEvaluator = conditionEvaluator;
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> map) {
        return conditionEvaluator.evaluate(ConditionType.SIDELICENSED);
    }
}
