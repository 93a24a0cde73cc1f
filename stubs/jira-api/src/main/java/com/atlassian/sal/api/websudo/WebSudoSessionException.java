// Stand-in for com.atlassian.sal.api.websudo.WebSudoSessionException (host API).
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends RuntimeException {
    public WebSudoSessionException(String message) {
        super(message);
    }
}
