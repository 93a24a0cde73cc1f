// Stand-in for the host's I18nHelper.BeanFactory: an I18nHelper per locale.
package standin.host.i18n;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import standin.host.HostComponent;

import java.util.Locale;

/** Users have no locale of their own here: a user's helper speaks the default locale. */
@HostComponent
public class HostI18nHelperFactory implements I18nHelper.BeanFactory {

    @Override
    public I18nHelper getInstance(ApplicationUser user) {
        return new HostI18nHelper(Locale.getDefault());
    }

    @Override
    public I18nHelper getInstance(Locale locale) {
        return new HostI18nHelper(locale == null ? Locale.getDefault() : locale);
    }
}
