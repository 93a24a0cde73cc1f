// Stand-in for the host's avatar URL helper (host API).
package com.atlassian.jira.avatar;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class AvatarUrls {

    /** The avatar URLs of a user, one per size, keyed "WxH" in pixels; URLs come from the avatar service. */
    public static Map<String, URI> getAvatarURLs(ApplicationUser avatarUser, Avatar avatar) {
        AvatarService avatarService = ComponentAccessor.getAvatarService();
        Map<String, URI> urls = new LinkedHashMap<>();
        for (Avatar.Size size : Avatar.Size.values()) {
            int pixels = size == Avatar.Size.SMALL ? 16 : size == Avatar.Size.MEDIUM ? 32 : 48;
            urls.put(pixels + "x" + pixels, avatarService.getAvatarURL(avatarUser, avatarUser, size));
        }
        return urls;
    }
}
