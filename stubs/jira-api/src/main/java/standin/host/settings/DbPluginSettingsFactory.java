// Stand-in for SAL's PluginSettingsFactory: global settings in plugin_setting, shared by all plugins.
package standin.host.settings;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import standin.host.HostComponent;

/** Global settings are the rows of entity 'jira.properties', id 1. */
@HostComponent
public class DbPluginSettingsFactory implements PluginSettingsFactory {

    public static final String GLOBAL_ENTITY = "jira.properties";
    public static final long GLOBAL_ENTITY_ID = 1L;

    public DbPluginSettingsFactory() {
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return new DbSettings(GLOBAL_ENTITY, GLOBAL_ENTITY_ID);
    }
}
