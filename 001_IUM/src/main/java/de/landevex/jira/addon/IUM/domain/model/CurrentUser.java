/*
 * Holds a Jira user together with a user count. Lombok generates the constructors, builder,
 * equals, hashCode and toString from both fields, while the accessors are written out by hand.
 */
package de.landevex.jira.addon.IUM.domain.model;

import com.atlassian.jira.user.ApplicationUser;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@EqualsAndHashCode
@ToString
public class CurrentUser {

    private ApplicationUser user;
    private int noOfUsers;

    public ApplicationUser getUser() {
        return this.user;
    }

    public int getNoOfUsers() {
        return this.noOfUsers;
    }

    public void setUser(ApplicationUser user) {
        this.user = user;
    }

    public void setNoOfUsers(int noOfUsers) {
        this.noOfUsers = noOfUsers;
    }
}
