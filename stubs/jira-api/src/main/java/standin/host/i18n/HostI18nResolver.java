// Stand-in for the host's SAL I18nResolver: the plugins' i18n texts in the default locale.
package standin.host.i18n;

import com.atlassian.sal.api.message.I18nResolver;
import standin.host.HostComponent;

import java.io.Serializable;

@HostComponent
public class HostI18nResolver implements I18nResolver {

    @Override
    public String getText(String key) {
        return I18nBundles.text(key);
    }

    public String getText(String key, Serializable... arguments) {
        return I18nBundles.text(key, (Object[]) arguments);
    }
}
