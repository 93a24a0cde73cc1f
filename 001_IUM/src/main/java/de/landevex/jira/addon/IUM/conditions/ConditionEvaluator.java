package de.landevex.jira.addon.IUM.conditions;

/**
 * Interface responsible for check Conditions
 */
public interface ConditionEvaluator {

    /**
     * Method executed to check the given condition
     */
    boolean evaluate(ConditionType conditionType);
}
