// Stand-in for the host's REST access rules: a resource needs a logged-in user unless it allows anonymous access,
// one marked @LicensedOnly needs a user with application access, one marked @AdminOnly / @SystemAdminOnly a user with
// the ADMINISTER / SYSTEM_ADMIN global permission.
package standin.runner;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.annotations.security.SystemAdminOnly;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.List;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

final class RestAccess implements ContainerRequestFilter {

    private static final List<String> ANONYMOUS = List.of("AnonymousAllowed", "UnrestrictedAccess");

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext request) {
        AnnotatedElement method = resourceInfo.getResourceMethod();
        AnnotatedElement type = resourceInfo.getResourceClass();
        if (method == null) {
            return;
        }
        ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
        if (!anonymous(method) && !anonymous(type) && user == null) {
            request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
        } else if ((method.isAnnotationPresent(LicensedOnly.class) || type.isAnnotationPresent(LicensedOnly.class))
                && (user == null || ComponentAccessor.getComponent(ApplicationRoleManager.class).getRolesForUser(user).isEmpty())) {
            request.abortWith(Response.status(Response.Status.FORBIDDEN).build());
        } else if (!permitted(method, type, AdminOnly.class, GlobalPermissionKey.ADMINISTER, user)
                || !permitted(method, type, SystemAdminOnly.class, GlobalPermissionKey.SYSTEM_ADMIN, user)) {
            request.abortWith(Response.status(user == null ? Response.Status.UNAUTHORIZED : Response.Status.FORBIDDEN).build());
        }
    }

    private static boolean permitted(AnnotatedElement method, AnnotatedElement type, Class<? extends Annotation> marker,
                                     GlobalPermissionKey permission, ApplicationUser user) {
        return !method.isAnnotationPresent(marker) && !type.isAnnotationPresent(marker)
                || user != null && ComponentAccessor.getComponent(GlobalPermissionManager.class).hasPermission(permission, user);
    }

    private static boolean anonymous(AnnotatedElement element) {
        for (Annotation annotation : element.getAnnotations()) {
            // Only the method and its class are checked, and only by simple name, so an annotation
            // named AnonymousAllowed or UnrestrictedAccess from any package opens the resource;
            // the host's REST filter looks for the annotation types themselves.
            if (ANONYMOUS.contains(annotation.annotationType().getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    /** A request that takes any type (or names none) gets JSON where a resource can give it, as from the host's REST. */
    @PreMatching
    static final class JsonByDefault implements ContainerRequestFilter {
        @Override
        public void filter(ContainerRequestContext request) {
            String accept = request.getHeaderString(HttpHeaders.ACCEPT);
            if (accept == null || accept.isBlank() || accept.trim().equals("*/*")) {
                request.getHeaders().putSingle(HttpHeaders.ACCEPT, "application/json, */*;q=0.5");
            }
        }
    }

}
