// Stand-in for com.atlassian.plugin.spring.scanner.annotation.component.Scanned (host API).
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Scanned {
}
