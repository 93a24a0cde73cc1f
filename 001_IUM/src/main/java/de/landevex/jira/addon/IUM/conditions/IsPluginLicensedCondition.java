/*
 * Web-fragment condition whose boolean comes entirely from the injected ConditionEvaluator asked
 * about ConditionType.LICENSED; queryKey supplies the key the base condition uses for that
 * boolean.
 */
package de.landevex.jira.addon.IUM.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.UrlReadingBooleanSystemPropertyCondition;

import javax.inject.Inject;

/**
 * Condition to check the license of the add-on
 */
public class IsPluginLicensedCondition extends UrlReadingBooleanSystemPropertyCondition {


    private final ConditionEvaluator conditionEvaluator;

    @Inject
    public IsPluginLicensedCondition(ConditionEvaluator conditionEvaluator){

        this.conditionEvaluator = conditionEvaluator;
    }

    @Override
    protected String queryKey() {
        return "IUM-LicensedCondition";
    }

    @Override
    protected boolean isConditionTrue() {
        return conditionEvaluator.evaluate(ConditionType.LICENSED);
    }
}
