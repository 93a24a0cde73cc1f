// Stand-in for com.atlassian.sal.api.auth.LoginUriProvider (host API).
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    URI getLoginUri(URI returnUri);
}
