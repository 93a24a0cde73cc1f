// Stand-in for Jira's JiraAuthenticationContext: the logged-in user of the current request, bound to the thread.
package standin.host.user;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import standin.host.HostComponent;
import standin.host.RequestScope;

import java.util.Locale;

/** The runner sets the user of each request; RequestScope.clear() drops it. */
@HostComponent
public class DbJiraAuthenticationContext implements JiraAuthenticationContext {

    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

    public DbJiraAuthenticationContext() {
        RequestScope.onClear(loggedInUser::remove);
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    @Override
    public boolean isLoggedInUser() {
        return loggedInUser.get() != null;
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        if (user == null) {
            loggedInUser.remove();
        } else {
            loggedInUser.set(user);
        }
    }

    @Override
    public void clearLoggedInUser() {
        loggedInUser.remove();
    }

    /** The texts of the plugins' i18n resources in this context's locale. */
    @Override
    public I18nHelper getI18nHelper() {
        return ComponentAccessor.getI18nHelperFactory().getInstance(getLocale());
    }

    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }
}
