// Stand-in for com.codebarrel.automation.api.config.ComponentConfigBean (host API).
package com.codebarrel.automation.api.config;

import java.util.List;

/** The configuration of one rule component: its type, its value object and its child components. */
public class ComponentConfigBean {
    private String type;
    private Object value;
    private List<ComponentConfigBean> children;

    public ComponentConfigBean() {
    }

    public ComponentConfigBean(String type, Object value, List<ComponentConfigBean> children) {
        this.type = type;
        this.value = value;
        this.children = children;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The child components, or null when there are none. */
    public List<ComponentConfigBean> getChildren() {
        return children;
    }

    public void setChildren(List<ComponentConfigBean> children) {
        this.children = children;
    }
}
