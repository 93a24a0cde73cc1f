/*
 * Runs the copy-user-to-group component through the rule runner and checks group membership
 * afterwards. Adding a user who is already a member succeeds again with the same message, an
 * unknown user stops the rule with an error, and blank or unknown config fields are reported per
 * field.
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

class CopyUserIssueActionTest {

    /**
     * Rule JSON is written with single quotes, which TestHost.rule turns into double quotes before
     * the run.
     */
    private static final String COPY_IVAN = "{'components': [{'type': 'ium-copy-user-to-group',"
            + " 'value': {'userName': 'ivan', 'targetGroup': 'jira-servicedesk-users'}}]}";

    @Test
    void addsTheUserAndLeavesAMemberAsHeIs() throws Exception {
        // Ivan is taken out first so the first run really adds him, whatever earlier tests left
        // behind.
        setMember("ivan", "jira-servicedesk-users", false);

        RuleRunner.Result added = rule(COPY_IVAN);
        assertTrue(added.continued);
        assertTrue(isMember("ivan", "jira-servicedesk-users"));
        assertEquals(List.of("User ivan is in group jira-servicedesk-users."), added.messages);

        // A second run on an existing member still continues with the same message, so the action
        // neither fails nor reports differently when nothing changes.
        RuleRunner.Result again = rule(COPY_IVAN);
        assertTrue(again.continued);
        assertTrue(isMember("ivan", "jira-servicedesk-users"));
        assertEquals(List.of("User ivan is in group jira-servicedesk-users."), again.messages);
    }

    @Test
    void unknownUserStopsTheRule() throws Exception {
        RuleRunner.Result result = rule("{'components': [{'type': 'ium-copy-user-to-group',"
                + " 'value': {'userName': 'nobody', 'targetGroup': 'jira-core-users'}}]}");
        assertFalse(result.continued);
        assertEquals(List.of("User nobody was not found."), result.errors);
    }

    @Test
    void blankOrUnknownFieldsAreConfigErrors() throws Exception {
        // The user name is only spaces and the target group is absent; both count as missing, so
        // blank text is handled like no value.
        RuleRunner.Result blank = rule("{'components': [{'type': 'ium-copy-user-to-group', 'value': {'userName': ' '}}]}");
        assertFalse(blank.continued);
        assertEquals(Map.of("userName", "User name is required.", "targetGroup", "Target group is required."), blank.configErrors);

        RuleRunner.Result unknownGroup = rule("{'components': [{'type': 'ium-copy-user-to-group',"
                + " 'value': {'userName': 'ivan', 'targetGroup': 'no-such-group'}}]}");
        // With a valid user name only the target group error remains; the map is compared whole,
        // so no other field may fail.
        assertEquals(Map.of("targetGroup", "Group no-such-group does not exist."), unknownGroup.configErrors);
    }
}
