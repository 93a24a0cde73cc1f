package de.landevex.jira.addon.IUM.impl;

import com.atlassian.jira.user.ApplicationUser;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user with the time of his last activity (ms, 0 = none recorded), and whether he is an admin.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class UserDto {
    private ApplicationUser user;
    private Long ts;
    private Boolean isAdmin;

    public UserDto(ApplicationUser user, long ts) {
        this.user = user;
        this.ts = ts;
    }
}
