// Stand-in for Jira's JiraLicenseManager: one host licence per application role, its user limit the role's seats.
package standin.host.license;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;

import io.atlassian.fugue.Option;

import standin.host.HostComponent;

/**
 * The host holds a licence for each application it has a role for (standin/host.properties); the
 * licence covers that application alone, with the role's seats as user limit (-1 unlimited).
 */
@HostComponent
public class HostJiraLicenseManager implements JiraLicenseManager {

    private final ApplicationRoleManager applicationRoleManager;

    public HostJiraLicenseManager(ApplicationRoleManager applicationRoleManager) {
        this.applicationRoleManager = applicationRoleManager;
    }

    @Override
    public Option<LicenseDetails> getLicense(ApplicationKey key) {
        return applicationRoleManager.getRole(key).map(Licence::new);
    }

    private static final class Licence implements LicenseDetails, JiraLicense, LicensedApplications {
        private final ApplicationKey key;
        private final int seats;

        Licence(ApplicationRole role) {
            this.key = role.getKey();
            this.seats = role.getNumberOfSeats();
        }

        @Override
        public JiraLicense getJiraLicense() {
            return this;
        }

        @Override
        public LicensedApplications getLicensedApplications() {
            return this;
        }

        @Override
        public boolean isUnlimitedNumberOfUsers() {
            return seats < 0;
        }

        @Override
        public int getMaximumNumberOfUsers() {
            return seats;
        }

        /** The limit of the licensed application; 0 for an application the licence does not cover. */
        @Override
        public int getUserLimit(ApplicationKey application) {
            return key.equals(application) ? seats : 0;
        }
    }
}
