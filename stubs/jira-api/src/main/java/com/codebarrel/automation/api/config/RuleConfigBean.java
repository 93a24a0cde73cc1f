// Stand-in for com.codebarrel.automation.api.config.RuleConfigBean (host API).
package com.codebarrel.automation.api.config;

import java.util.List;

/** The configuration of one rule: its components in order. */
public class RuleConfigBean {
    private List<ComponentConfigBean> components;

    public RuleConfigBean() {
    }

    public RuleConfigBean(List<ComponentConfigBean> components) {
        this.components = components;
    }

    public List<ComponentConfigBean> getComponents() {
        return components;
    }

    public void setComponents(List<ComponentConfigBean> components) {
        this.components = components;
    }
}
