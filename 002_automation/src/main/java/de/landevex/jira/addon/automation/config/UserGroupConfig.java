package de.landevex.jira.addon.automation.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Config value of the automation actions, bound from the component's JSON value. The property
 * names are the same as the error-collection keys of the actions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserGroupConfig {

    private String userName;
    private String sourceGroup;
    private String targetGroup;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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
}
