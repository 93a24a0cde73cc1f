/*
 * Builds each web-fragment condition through the plugin's autowiring bean factory, initialises it
 * with no parameters and asks whether it should display, for a parked user, a seated user and an
 * anonymous request. The answers are joined into one letter string, T or F per condition in list
 * order, and compared with the expected pattern. The licence flag is switched off once to show the
 * unlicensed answers.
 */
package de.landevex.jira.addon.IUM.conditions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.web.Condition;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.LicensedPluginLicenseManager;
import de.landevex.jira.addon.IUM.SeatFixture;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.host.RequestScope;

/** The web-fragment conditions, made by the plugin's context as the host makes condition modules. */
class ConditionsTest {

    /**
     * Order matters: the n-th letter of an answers string belongs to the n-th class here.
     */
    private static final List<Class<? extends Condition>> CONDITIONS = List.of(IsPluginLicensedCondition.class,
            IsPluginSideLicensedCondition.class, IsIUMUser.class, IsUserInGroupsCondition.class, IsUserLoggedIn.class);

    /** The answers of the conditions above, in that order, for a request by the user (null: anonymous). */
    private static String answers(String user) throws Exception {
        StringBuilder result = new StringBuilder();
        // Cleared before and after, so one call's logged-in user and request state do not reach
        // the next call.
        RequestScope.clear();
        try {
            if (user != null) {
                ComponentAccessor.getComponent(JiraAuthenticationContext.class)
                        .setLoggedInUser(ComponentAccessor.getUserManager().getUserByName(user));
            }
            for (Class<? extends Condition> type : CONDITIONS) {
                // A new bean for each condition and each call, so no instance carries state from
                // one user to the next.
                Condition condition = IumHost.start().plugin.getAutowireCapableBeanFactory().createBean(type);
                condition.init(Map.of());
                result.append(condition.shouldDisplay(Map.of()) ? 'T' : 'F');
            }
        } finally {
            RequestScope.clear();
        }
        return result.toString();
    }

    @Test
    void conditionsFollowLicenceLoginAndParking() throws Exception {
        try (SeatFixture pair = new SeatFixture("cond", 1, 30)) {
            String parked = SeatFixture.user("cond_parked", pair.disabled);
            String seated = SeatFixture.user("cond_seated", pair.enabled);

            // Read left to right: licensed T, side licence F, IUM user T, in groups T, logged in
            // T.
            assertEquals("TFTTT", answers(parked));
            assertEquals("TFFFT", answers(seated));
            assertEquals("TFFFF", answers(null));
            LicensedPluginLicenseManager.licensed = false;
            try {
                // unlicensed: no licence, and the IUM user / logged-in conditions no longer hide anything
                assertEquals("FFTFT", answers(null));
            } finally {
                // The flag is static and shared with other tests, so it is reset even when the
                // assertion fails.
                LicensedPluginLicenseManager.licensed = true;
            }
        }
    }
}
