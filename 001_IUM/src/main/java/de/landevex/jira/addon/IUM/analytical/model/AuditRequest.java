/*
 * Binds the JAXB body of the audit switch request to a single flag through its bean property.
 */
package de.landevex.jira.addon.IUM.analytical.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of the request that switches the audit (analytics collection) on or off.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class AuditRequest {

    /**
     * Defaults to false, so a body without the field switches the audit off.
     */
    private boolean auditStatus;

    /**
     * JAXB needs this no-argument constructor to unmarshal the body.
     */
    public AuditRequest() {
    }

    public boolean isAuditStatus() {
        return auditStatus;
    }

    public void setAuditStatus(boolean auditStatus) {
        this.auditStatus = auditStatus;
    }

    @Override
    public String toString() {
        return "AuditRequest{auditStatus=" + auditStatus + '}';
    }
}
