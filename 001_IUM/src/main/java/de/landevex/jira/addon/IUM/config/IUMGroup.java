/*
 * JAXB-bindable bean holding an enable group name, a disable group name and a queue size; with
 * property access, JAXB reads and writes it through its getters and setters.
 */
package de.landevex.jira.addon.IUM.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class IUMGroup {

    private String groupEnable;
    private String groupDisable;
    private int queueSize;

    /**
     * JAXB needs this no-argument constructor; instances built with it start with null names and a
     * queue size of 0.
     */
    public IUMGroup() {

    }

    public IUMGroup(String groupEnable, String groupDisable, int queueSize) {
        this.groupEnable = groupEnable;
        this.groupDisable = groupDisable;
        this.queueSize = queueSize;
    }

    public String getGroupEnable() {
        return groupEnable;
    }

    public void setGroupEnable(String groupEnable) {
        this.groupEnable = groupEnable;
    }

    public String getGroupDisable() {
        return groupDisable;
    }

    public void setGroupDisable(String groupDisable) {
        this.groupDisable = groupDisable;
    }

    /**
     * Alias of getGroupEnable: it returns the same field, so both always agree.
     */
    public String getSyncAllSrcGroup() {
        return groupEnable;
    }

    /**
     * Alias of getGroupDisable, backed by groupDisable.
     */
    public String getSyncAllTargetGroup() {
        return groupDisable;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    @Override
    public String toString() {
        return "IUMGroup{" +
                "groupEnable='" + groupEnable + '\'' +
                ", groupDisable='" + groupDisable + '\'' +
                ", queueSize=" + queueSize +
                '}';
    }
}
