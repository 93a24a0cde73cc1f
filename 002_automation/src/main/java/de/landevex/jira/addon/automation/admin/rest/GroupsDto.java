/*
 * Maps between JSON and Java the source and target group names plus a configured flag. Jackson
 * builds it with the no-argument constructor and setters, writes it through the getters, and skips
 * unknown properties.
 */
package de.landevex.jira.addon.automation.admin.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The source/target group pair as JSON: {"sourceGroup", "targetGroup", "configured"}. Request body
 * of PUT /groups and response of every endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupsDto {

    private String sourceGroup;
    private String targetGroup;
    /**
     * Stays false when the property is missing from a request body.
     */
    private boolean configured;

    /**
     * Required by Jackson to build the object before calling the setters.
     */
    public GroupsDto() {
    }

    public GroupsDto(String sourceGroup, String targetGroup, boolean configured) {
        this.sourceGroup = sourceGroup;
        this.targetGroup = targetGroup;
        this.configured = configured;
    }

    public String getSourceGroup() {
        return sourceGroup;
    }

    public void setSourceGroup(String sourceGroup) {
        this.sourceGroup = sourceGroup;
    }

    public String getTargetGroup() {
        return targetGroup;
    }

    public void setTargetGroup(String targetGroup) {
        this.targetGroup = targetGroup;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }
}
