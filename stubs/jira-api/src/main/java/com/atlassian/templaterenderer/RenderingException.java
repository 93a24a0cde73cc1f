// Stand-in for com.atlassian.templaterenderer.RenderingException (host API).
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {
    public RenderingException(String message, Throwable cause) {
        super(message, cause);
    }
}
