// Stand-in for the host's I18nHelper: the plugins' i18n texts of one locale.
package standin.host.i18n;

import com.atlassian.jira.util.I18nHelper;
import standin.host.HostComponent;

import java.util.Locale;

/** The host's helper speaks the default locale; the factory makes one per locale. */
@HostComponent
public class HostI18nHelper implements I18nHelper {

    private final Locale locale;

    public HostI18nHelper() {
        this(Locale.getDefault());
    }

    HostI18nHelper(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String getText(String key) {
        return I18nBundles.text(locale, key);
    }

    @Override
    public String getText(String key, String value1, String value2) {
        return I18nBundles.text(locale, key, value1, value2);
    }
}
