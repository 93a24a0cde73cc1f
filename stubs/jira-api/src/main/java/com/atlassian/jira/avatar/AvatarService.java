// Stand-in for the host's avatar service (host API).
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;
import java.net.URI;

public interface AvatarService {

    Avatar getAvatar(ApplicationUser remoteUser, ApplicationUser avatarUser);

    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);

    URI getAvatarURL(ApplicationUser remoteUser, String avatarUserKey, Avatar.Size size);
}
