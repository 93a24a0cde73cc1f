// Stand-in for net.java.ao.schema.Index (host API).
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    String name();

    String[] methodNames();
}
