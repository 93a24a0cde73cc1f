// Stand-in for Jira's JiraPropertySetFactory: property sets of an entity in plugin_setting.
package standin.host.settings;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import standin.host.HostComponent;

/** The set reads through to the database on each call, so it never holds a stale value. */
@HostComponent
public class DbPropertySetFactory implements JiraPropertySetFactory {

    public DbPropertySetFactory() {
    }

    @Override
    public PropertySet buildCachingPropertySet(String entityName, Long entityId) {
        return new DbSettings(entityName, entityId == null ? 0L : entityId);
    }
}
