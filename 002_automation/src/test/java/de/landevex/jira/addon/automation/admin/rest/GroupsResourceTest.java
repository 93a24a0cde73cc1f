/*
 * Exercises the group-pair REST resource over HTTP on the shared test host: access checks, the
 * suggestion drawn from the user-management plugin settings, and validation and saving through
 * PUT. All tests share one host started once, and nothing here resets the settings, so values one
 * test writes stay in place for the tests that run after it.
 */
package de.landevex.jira.addon.automation.admin.rest;

import static de.landevex.jira.addon.automation.TestHost.host;
import static de.landevex.jira.addon.automation.TestHost.http;
import static de.landevex.jira.addon.automation.TestHost.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class GroupsResourceTest {

    private static final String GROUPS = "/rest/ium-automation/1.0/groups";

    @Test
    void anonymousAndNonAdminAreRefused() throws Exception {
        HttpResponse<String> anonymous = http("GET", GROUPS, null, null);
        assertEquals(401, anonymous.statusCode());
        assertEquals("Login required.", json(anonymous).get("message").asText());

        // An empty object would fail field validation with 400, so getting 403 here shows the
        // permission check comes first.
        HttpResponse<String> nonAdmin = http("PUT", GROUPS, "alice", "{}");
        assertEquals(403, nonAdmin.statusCode());
        assertEquals("Jira administrator permission required.", json(nonAdmin).get("message").asText());
    }

    @Test
    void suggestsTheServiceDeskPairOfTheUserManagementSettings() throws Exception {
        PluginSettings settings = host().getBean(PluginSettingsFactory.class).createGlobalSettings();
        // From the disabled list 'IUM_Disabled, IUM_SD_Disabled ,core_disabled' and the enabled
        // list 'IUM_Enabled,IUM_SD_Enabled', the expected suggestion is IUM_SD_Disabled with
        // IUM_SD_Enabled, free of the spaces around the list entries.
        settings.put("de.landevex.jira.addons.usermanager.IUMGroupDIS", "IUM_Disabled, IUM_SD_Disabled ,core_disabled");
        settings.put("de.landevex.jira.addons.usermanager.IUMGroup", "IUM_Enabled,IUM_SD_Enabled");

        HttpResponse<String> response = http("GET", GROUPS + "/ium", "admin", null);
        assertEquals(200, response.statusCode());
        // The body is compared as exact text, so the field order and the configured flag are part
        // of what the resource must return.
        assertEquals("{\"sourceGroup\":\"IUM_SD_Disabled\",\"targetGroup\":\"IUM_SD_Enabled\",\"configured\":true}",
                response.body());
    }

    @Test
    void putReportsEachFieldErrorAndSavesAValidPair() throws Exception {
        // A blank source and an unknown target fail in one request, and both messages come back
        // together, each keyed by its field.
        HttpResponse<String> invalid = http("PUT", GROUPS, "admin", "{\"sourceGroup\":\" \",\"targetGroup\":\"no-such-group\"}");
        assertEquals(400, invalid.statusCode());
        assertEquals("{\"errors\":{\"sourceGroup\":\"IUM User Group is required.\","
                + "\"targetGroup\":\"Group 'no-such-group' does not exist.\"}}", invalid.body());

        // The source is sent with surrounding spaces; the answer holds the trimmed name, and the
        // later GET returns the same text, which shows the pair was stored.
        HttpResponse<String> saved = http("PUT", GROUPS, "admin", "{\"sourceGroup\":\" IUM_Disabled \",\"targetGroup\":\"IUM_Enabled\"}");
        assertEquals(200, saved.statusCode());
        String pair = "{\"sourceGroup\":\"IUM_Disabled\",\"targetGroup\":\"IUM_Enabled\",\"configured\":true}";
        assertEquals(pair, saved.body());
        assertEquals(pair, http("GET", GROUPS, "admin", null).body());
    }
}
