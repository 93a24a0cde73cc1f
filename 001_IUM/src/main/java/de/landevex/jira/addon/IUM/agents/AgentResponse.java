/*
 * Holds one agent entry of an agent search result as plain fields with getters, plus a nested
 * holder for three avatar links. The static build method derives an entry from a service desk
 * CheckedUser. It takes the key and name from that user, and the display name and email from the
 * user's Jira counterpart. The caller decides the admin flag and the avatar links.
 */
package de.landevex.jira.addon.IUM.agents;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.user.CheckedUser;

/**
 * One agent of the agent search result, read from and written to JSON with Gson.
 */
public class AgentResponse {

    private String key;
    private String name;
    private String displayName;
    private String emailAddress;
    private boolean isAdmin;
    private AvatarUrls avatarUrls;

    public AgentResponse(String key, String name, String displayName, String emailAddress, boolean isAdmin, AvatarUrls avatarUrls) {
        this.key = key;
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.isAdmin = isAdmin;
        this.avatarUrls = avatarUrls;
    }

    public static AgentResponse build(CheckedUser user, boolean isAdmin, AvatarUrls avatarUrls) {
        // When forJIRA gives null, the display name falls back to the login name and the email
        // address is left null, so readers of emailAddress must accept null.
        ApplicationUser applicationUser = user.forJIRA();
        return new AgentResponse(user.getKey(), user.getName(),
                applicationUser != null ? applicationUser.getDisplayName() : user.getName(),
                applicationUser != null ? applicationUser.getEmailAddress() : null,
                isAdmin, avatarUrls);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public AvatarUrls getAvatarUrls() {
        return avatarUrls;
    }

    /**
     * Three sizes of avatar link for one entry; the constructor checks none of them, so any may be
     * null.
     */
    public static class AvatarUrls {
        private String small;
        private String medium;
        private String large;

        public AvatarUrls(String small, String medium, String large) {
            this.small = small;
            this.medium = medium;
            this.large = large;
        }

        public String getSmall() {
            return small;
        }

        public String getMedium() {
            return medium;
        }

        public String getLarge() {
            return large;
        }
    }
}
