/*
 * Checks seat release on logout: a parked user gains the enabled group by visiting the dashboard,
 * then loses it on /logout and is back in the disabled group. With the licence off, a LogoutEvent
 * published straight to the host's event publisher leaves the seat in place.
 */
package de.landevex.jira.addon.IUM.eventListener;

import static de.landevex.jira.addon.IUM.IumHost.isMember;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.user.LogoutEvent;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.LicensedPluginLicenseManager;
import de.landevex.jira.addon.IUM.SeatFixture;
import org.junit.jupiter.api.Test;

/** The seat is released on logout (UserEventListener, PluginEventListener on LogoutEvent). */
class LogoutReleaseTest {

    @Test
    void logoutGivesTheSeatBack() throws Exception {
        try (SeatFixture pair = new SeatFixture("logout", 2, 30)) {
            String a = SeatFixture.user("logout_a", pair.disabled);
            IumHost.Browser browser = new IumHost.Browser().login(a);
            // The first page visited after login is what grants the seat.
            browser.get("/secure/Dashboard.jspa");
            assertTrue(isMember(a, pair.enabled));

            browser.get("/logout");

            assertFalse(isMember(a, pair.enabled));
            assertTrue(isMember(a, pair.disabled));
        }
    }

    @Test
    void unlicensedLogoutKeepsTheSeat() throws Exception {
        try (SeatFixture pair = new SeatFixture("logoutu", 2, 30)) {
            // Starts seated, in both groups, so a release would show as leaving the enabled group.
            String a = SeatFixture.user("logoutu_a", pair.enabled, pair.disabled);
            LicensedPluginLicenseManager.licensed = false;
            try {
                IumHost.start().host.getBean(EventPublisher.class)
                        .publish(new LogoutEvent(ComponentAccessor.getUserManager().getUserByName(a)));
            } finally {
                // Restored before the assertion, so a failure does not leave the static flag off.
                LicensedPluginLicenseManager.licensed = true;
            }
            assertTrue(isMember(a, pair.enabled));
        }
    }
}
