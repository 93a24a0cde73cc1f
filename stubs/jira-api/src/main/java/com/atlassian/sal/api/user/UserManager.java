// Stand-in for com.atlassian.sal.api.user.UserManager (host API).
package com.atlassian.sal.api.user;

public interface UserManager {
    UserKey getRemoteUserKey();

    boolean isAdmin(UserKey userKey);

    boolean authenticate(String username, String password);
}
