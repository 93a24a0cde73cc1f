/*
 * Runs an ium-assign component followed by a built-in assign in one rule, and checks who moves
 * from the source group to the target group. The new assignee, parked in the source group, must
 * get the target group only for about five seconds, then lose it while keeping the source group.
 * With comment edits in the history, the author of the latest one must get it instead. A blank
 * source and an unknown target must be config errors.
 */
package de.landevex.jira.addon.automation.issue;

import static de.landevex.jira.addon.automation.TestHost.host;
import static de.landevex.jira.addon.automation.TestHost.isMember;
import static de.landevex.jira.addon.automation.TestHost.rule;
import static de.landevex.jira.addon.automation.TestHost.setMember;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.runner.jakarta.RuleRunner;

class IUMAssignIssueActionTest {

    @Test
    void parkedAssigneeGetsTheTargetGroupForAboutFiveSeconds() throws Exception {
        // Grace and heidi are put into the source group and out of the target group, so any target
        // membership afterwards comes from this rule alone.
        setMember("grace", "IUM_Disabled", true);
        setMember("grace", "IUM_Enabled", false);
        setMember("heidi", "IUM_Disabled", true);
        setMember("heidi", "IUM_Enabled", false);

        // The start is taken before the rule runs, so the elapsed time measured later covers the
        // whole grant period.
        long start = System.currentTimeMillis();
        RuleRunner.Result result = rule("{'initiator': 'admin',"
                + " 'issues': [{'key': 'TEST-1', 'reporter': 'alice', 'creator': 'alice', 'assignee': 'bob'}],"
                + " 'components': [{'type': 'ium-assign', 'value': {'sourceGroup': 'IUM_Disabled', 'targetGroup': 'IUM_Enabled'}},"
                + " {'type': 'jira.issue.assign', 'value': {'assignee': 'grace'}}]}");

        assertTrue(result.continued);
        // Only grace, the new assignee, gains the target group; heidi, who is also in the source
        // group, and alice, the reporter and creator, do not.
        assertTrue(isMember("grace", "IUM_Enabled"));
        assertFalse(isMember("heidi", "IUM_Enabled"));
        assertFalse(isMember("alice", "IUM_Enabled"));

        // Polls every 200 ms until grace loses the group, giving up 15 seconds after the start; on
        // timeout she is still a member and the next assert fails.
        while (isMember("grace", "IUM_Enabled") && System.currentTimeMillis() - start < 15000) {
            Thread.sleep(200);
        }
        long elapsed = System.currentTimeMillis() - start;
        assertFalse(isMember("grace", "IUM_Enabled"));
        // At least 4.5 seconds must pass before removal, so a removal right after the rule fails;
        // 15 seconds is only the polling limit, not an asserted upper bound.
        assertTrue(elapsed >= 4500, "removed after " + elapsed + " ms");
        // Removal from the target group must leave her source membership as it was.
        assertTrue(isMember("grace", "IUM_Disabled"));
    }

    @Test
    void theMostRecentCommenterGetsTheTargetGroup() throws Exception {
        // setMember uses ComponentAccessor without starting the host itself, so the host is
        // started here first.
        host();
        setMember("grace", "IUM_Disabled", true);
        setMember("grace", "IUM_Enabled", false);
        setMember("heidi", "IUM_Disabled", true);
        setMember("heidi", "IUM_Enabled", false);
        try {
            // The history holds two comment edits, grace's then heidi's; only heidi, the later
            // author, should gain the target group, though the assign component names alice.
            RuleRunner.Result result = rule("{'initiator': 'admin',"
                    + " 'issues': [{'key': 'TEST-2', 'reporter': 'alice', 'creator': 'alice', 'assignee': 'bob', 'history': ["
                    + " {'author': 'grace', 'items': [{'field': 'comment', 'from': 'first', 'to': 'first, edited'}]},"
                    + " {'author': 'heidi', 'items': [{'field': 'comment', 'from': 'second', 'to': 'second, edited'}]}]}],"
                    + " 'components': [{'type': 'ium-assign', 'value': {'sourceGroup': 'IUM_Disabled', 'targetGroup': 'IUM_Enabled'}},"
                    + " {'type': 'jira.issue.assign', 'value': {'assignee': 'alice'}}]}");

            assertTrue(result.continued);
            assertTrue(isMember("heidi", "IUM_Enabled"));
            assertFalse(isMember("grace", "IUM_Enabled"));
        } finally {
            // This test does not wait for a timed removal, so both users are taken out of the
            // target group here, even when an assert has failed.
            setMember("grace", "IUM_Enabled", false);
            setMember("heidi", "IUM_Enabled", false);
        }
    }

    @Test
    void blankSourceAndUnknownTargetAreConfigErrors() throws Exception {
        // An empty source and an unknown target each give their own config error, and the rule
        // does not continue.
        RuleRunner.Result result = rule("{'components': [{'type': 'ium-assign',"
                + " 'value': {'sourceGroup': '', 'targetGroup': 'no-such-group'}}]}");
        assertFalse(result.continued);
        assertEquals(Map.of("sourceGroup", "Source group is required.", "targetGroup", "Group no-such-group does not exist."),
                result.configErrors);
    }
}
