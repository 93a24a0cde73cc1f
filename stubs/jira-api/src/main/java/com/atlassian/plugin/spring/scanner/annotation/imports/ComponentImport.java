// Stand-in for com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport (host API).
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Unlike the spring-scanner annotation, which takes an optional value naming the imported bean,
 * this one has no members.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentImport {
}
