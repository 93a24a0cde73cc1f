/*
 * Runs the remove-user-from-group component through the rule runner. A member is removed with a
 * message, a second run on the now non-member reports an error but lets the rule continue, and an
 * unknown group is a config error that stops the rule.
 */
package de.landevex.jira.addon.automation.issue;

import static de.landevex.jira.addon.automation.TestHost.isMember;
import static de.landevex.jira.addon.automation.TestHost.rule;
import static de.landevex.jira.addon.automation.TestHost.setMember;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.runner.jakarta.RuleRunner;

class RemoveUserIssueActionTest {

    private static final String REMOVE_IVAN = "{'components': [{'type': 'ium-remove-user-from-group',"
            + " 'value': {'userName': 'ivan', 'targetGroup': 'jira-servicedesk-users'}}]}";

    @Test
    void removesAMemberAndReportsANonMember() throws Exception {
        // Ivan is made a member first, so the first run has a membership to remove.
        setMember("ivan", "jira-servicedesk-users", true);

        RuleRunner.Result removed = rule(REMOVE_IVAN);
        assertTrue(removed.continued);
        assertFalse(isMember("ivan", "jira-servicedesk-users"));
        assertEquals(List.of("User ivan was removed from group jira-servicedesk-users."), removed.messages);

        RuleRunner.Result notMember = rule(REMOVE_IVAN);
        assertTrue(notMember.continued);
        // A user who is not a member is reported among the errors with no message, yet unlike an
        // unknown user in the copy action it does not stop the rule.
        assertEquals(List.of("User ivan is not in group jira-servicedesk-users."), notMember.errors);
        assertEquals(List.of(), notMember.messages);
    }

    @Test
    void unknownGroupIsAConfigError() throws Exception {
        RuleRunner.Result result = rule("{'components': [{'type': 'ium-remove-user-from-group',"
                + " 'value': {'userName': 'ivan', 'targetGroup': 'no-such-group'}}]}");
        assertFalse(result.continued);
        assertEquals(Map.of("targetGroup", "Group no-such-group does not exist."), result.configErrors);
    }
}
