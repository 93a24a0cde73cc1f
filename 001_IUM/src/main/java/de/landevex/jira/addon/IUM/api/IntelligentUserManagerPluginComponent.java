/*
 * Declares a plugin component contract that exposes only a name string.
 */
package de.landevex.jira.addon.IUM.api;

public interface IntelligentUserManagerPluginComponent {
	
    public String getName();
}
