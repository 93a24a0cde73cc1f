// Stand-in for the host's environment (ClusterManager, JiraHome, BuildUtilsInfo, TimeZoneManager, LocaleManager): one node, its home folder, version, time zone and locale from the settings.
package standin.host.misc;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import standin.host.HostComponent;

/**
 * Settings: {@code jira.node.id} (unset: no node id), {@code jira.home} (default target/jira-home,
 * created when missing), {@code jira.version} (default 9.4.0), {@code jira.default.timezone} and
 * {@code jira.default.locale} (a language tag; default the JVM's).
 */
@HostComponent
public class HostEnvironment implements ClusterManager, JiraHome, BuildUtilsInfo, TimeZoneManager, LocaleManager {

    public HostEnvironment() {
    }

    /** The stand-in host is one node. */
    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public String getNodeId() {
        return HostProperties.get("jira.node.id", null);
    }

    @Override
    public File getHome() {
        File home = new File(HostProperties.get("jira.home", "target/jira-home")).getAbsoluteFile();
        if (!home.isDirectory() && !home.mkdirs()) {
            throw new IllegalStateException("cannot create the host home " + home);
        }
        return home;
    }

    /** One node: the local home is the shared home. */
    @Override
    public File getLocalHome() {
        return getHome();
    }

    @Override
    public int[] getVersionNumbers() {
        return Arrays.stream(HostProperties.get("jira.version", "9.4.0").split("\\."))
                .mapToInt(part -> Integer.parseInt(part.replaceAll("\\D.*", "")))
                .toArray();
    }

    @Override
    public TimeZone getDefaultTimezone() {
        String zone = HostProperties.get("jira.default.timezone", null);
        return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
    }

    /** Users have no own locale on the stand-in host: the default locale. */
    @Override
    public Locale getLocaleFor(ApplicationUser user) {
        String tag = HostProperties.get("jira.default.locale", null);
        return tag == null ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }
}
