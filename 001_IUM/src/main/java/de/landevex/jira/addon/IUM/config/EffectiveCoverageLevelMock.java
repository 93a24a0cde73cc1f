/*
 * Holds the two strings "base" and "off" as public constants, also returned by static accessors;
 * the private constructor prevents instances.
 */
package de.landevex.jira.addon.IUM.config;

public class EffectiveCoverageLevelMock {

    public static final String _BASE = "base";
    public static final String _OFF = "off";


    public static String BASE() {
        return _BASE;
    }

    public static String OFF() {
        return _OFF;
    }

    private EffectiveCoverageLevelMock() {

    }

}
