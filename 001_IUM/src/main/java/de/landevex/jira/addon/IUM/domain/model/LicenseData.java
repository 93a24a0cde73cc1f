/*
 * Mutable record of license fields: the sid, app key, due date as text, user count, SSN and
 * customer. Lombok's @Data skips any accessor already written here, so the explicit getters and
 * setters are the ones used. @Data still supplies equals, hashCode and toString, and @Builder
 * builds through the all-arguments constructor.
 */
package de.landevex.jira.addon.IUM.domain.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class LicenseData {
    private String sid;
    private String appKey;
    private String dueDate;
    private int users;
    private String SSN;
    private String customer;

    public String getSid() {
        return this.sid;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public String getDueDate() {
        return this.dueDate;
    }

    public int getUsers() {
        return this.users;
    }

    public String getSSN() {
        return this.SSN;
    }

    public String getCustomer() {
        return this.customer;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public void setSSN(String SSN) {
        this.SSN = SSN;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }
}
