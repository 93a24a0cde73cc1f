// Stand-in for Jira's AvatarService: the avatar of a user and its URL at the host's base URL.
package standin.host.misc;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import standin.host.HostComponent;

/** Every user has the one avatar of its user key: {@code <base URL>/secure/useravatar?size=<size>&ownerId=<user key>}. */
@HostComponent
public class HostAvatarService implements AvatarService {

    private final ApplicationProperties applicationProperties;

    public HostAvatarService(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public Avatar getAvatar(ApplicationUser remoteUser, ApplicationUser avatarUser) {
        // The avatar carries only the owner's user key, with no avatar id, file name or content
        // type, unlike the avatars Jira stores.
        return avatarUser == null ? null : new UserAvatar(avatarUser.getKey());
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        return getAvatarURL(remoteUser, avatarUser == null ? null : avatarUser.getKey(), size);
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, String avatarUserKey, Avatar.Size size) {
        Avatar.Size avatarSize = size == null ? Avatar.Size.LARGE : size;
        return URI.create(applicationProperties.getBaseUrl() + "/secure/useravatar?size="
                + avatarSize.name().toLowerCase(Locale.ROOT)
                + (avatarUserKey == null ? "" : "&ownerId=" + URLEncoder.encode(avatarUserKey, StandardCharsets.UTF_8)));
    }

    private static final class UserAvatar implements Avatar {
        private final String ownerKey;

        UserAvatar(String ownerKey) {
            this.ownerKey = ownerKey;
        }

        @Override
        public String toString() {
            return "avatar of " + ownerKey;
        }
    }
}
