/*
 * Pairs a Long result value with a flag telling whether it succeeded.
 */
package de.landevex.jira.addon.IUM.impl;

public class Result {
    public Long value;
    public boolean success;

    public Result(Long value, boolean success) {
        this.value = value;
        this.success = success;
    }
}
