// Stand-in for the host's component registration: marks a working implementation of a host service.
package standin.host;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The runners register every class so marked as a bean and under each host interface it implements. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HostComponent {
}
