package de.landevex.jira.addon.IUM.conditions;

/**
 * Enum to controll the types
 */
public enum ConditionType {
    /**
     * Passed to ConditionEvaluator.evaluate to choose which check it runs.
     */
    LICENSED,
    SIDELICENSED,
    WRONGSIDELICENSE
}
