// Stand-in for com.atlassian.sal.api.websudo.WebSudoRequired (host API).
package com.atlassian.sal.api.websudo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WebSudoRequired {
}
