/*
 * Carries a queue size, a free slot count and a removal flag as a JAXB root element. With PROPERTY
 * access, the getter and setter pairs rather than the fields define the serialized properties
 * queueSizes, freeSlots and removal.
 */
package de.landevex.jira.addon.IUM.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Quota {
    private int queueSizes;
    private int freeSlots;
    private boolean removal;

    /**
     * One shared instance with zero counts and removal off. Its setters change it for every holder
     * of the constant.
     */
    public static final Quota Empty= new Quota(0, 0, false);

    public Quota(final int queueSizes, final int freeSlots, final boolean removal) {
        this.queueSizes = queueSizes;
        this.freeSlots = freeSlots;
        this.removal= removal;
    }

    public int getQueueSizes() {
        return queueSizes;
    }

    public void setQueueSizes(int queueSizes) {
        this.queueSizes = queueSizes;
    }

    public int getFreeSlots() {
        return freeSlots;
    }

    public void setFreeSlots(int freeSlots) {
        this.freeSlots = freeSlots;
    }

    public boolean isRemoval() {
        return removal;
    }

    public void setRemoval(boolean removal) {
        this.removal = removal;
    }

    @Override
    public String toString() {
        // Renders, for example, Quota{queueSizes=3, freeSlots=0, removal=true}.
        return "Quota{" +
                "queueSizes=" + queueSizes +
                ", freeSlots=" + freeSlots +
                ", removal=" + removal +
                '}';
    }
}
