-- Stand-in for a Jira instance's data: the demo users, groups and plugin settings the runners load with --demo.
-- Idempotent (ON CONFLICT DO NOTHING / NOT EXISTS). Passwords equal the user names.
-- Seats (standin/host.properties): jira-software 5 (jira-software-users, IUM_Enabled) is full with 5 users;
-- jira-servicedesk 3 holds 2; grace and heidi are parked in IUM_Disabled without an application.

INSERT INTO cwd_user (user_name, lower_user_name, first_name, lower_first_name, last_name, lower_last_name,
                      display_name, lower_display_name, email_address, lower_email_address, credential)
SELECT n, n, initcap(n), n, 'Demo', 'demo', initcap(n) || ' Demo', n || ' demo', n || '@example.com',
       n || '@example.com', n
FROM unnest(ARRAY['admin', 'alice', 'bob', 'carol', 'dave', 'erin', 'frank', 'grace', 'heidi', 'ivan']) AS n
ON CONFLICT DO NOTHING;

INSERT INTO app_user (id, user_key, lower_user_name)
SELECT k.id, 'JIRAUSER' || k.id, k.n
FROM (SELECT nextval(pg_get_serial_sequence('app_user', 'id')) AS id, u.lower_user_name AS n
      FROM cwd_user u
      WHERE u.lower_user_name IN ('admin', 'alice', 'bob', 'carol', 'dave', 'erin', 'frank', 'grace', 'heidi', 'ivan')
        AND NOT EXISTS (SELECT 1 FROM app_user a WHERE a.lower_user_name = u.lower_user_name)) AS k
ON CONFLICT DO NOTHING;

INSERT INTO cwd_group (group_name, lower_group_name, description)
SELECT g, lower(g), 'Demo group'
FROM unnest(ARRAY['jira-administrators', 'jira-software-users', 'jira-servicedesk-users', 'jira-core-users',
                  'IUM_Enabled', 'IUM_Disabled']) AS g
ON CONFLICT DO NOTHING;

INSERT INTO cwd_membership (parent_id, child_id, membership_type, group_type, parent_name, lower_parent_name,
                            child_name, lower_child_name, directory_id)
SELECT g.id, u.id, 'GROUP_USER', 'GROUP', g.group_name, g.lower_group_name, u.user_name, u.lower_user_name, 1
FROM (VALUES ('jira-administrators', 'admin'), ('jira-software-users', 'admin'),
             ('jira-software-users', 'alice'), ('jira-software-users', 'bob'),
             ('IUM_Enabled', 'carol'), ('IUM_Enabled', 'dave'),
             ('jira-servicedesk-users', 'erin'), ('jira-servicedesk-users', 'frank'),
             ('IUM_Disabled', 'grace'), ('IUM_Disabled', 'heidi'),
             ('jira-core-users', 'ivan')) AS m (grp, usr)
JOIN cwd_group g ON g.lower_group_name = lower(m.grp) AND g.directory_id = 1
JOIN cwd_user u ON u.lower_user_name = m.usr AND u.directory_id = 1
ON CONFLICT DO NOTHING;

-- 001's group pair (DAO: the first entry of each comma separated value is the software group) and queue size,
-- as SAL global settings.
INSERT INTO plugin_setting (entity_name, entity_id, property_key, property_value)
VALUES ('jira.properties', 1, 'de.landevex.jira.addons.usermanager.IUMGroup', 'IUM_Enabled'),
       ('jira.properties', 1, 'de.landevex.jira.addons.usermanager.IUMGroupDIS', 'IUM_Disabled'),
       ('jira.properties', 1, 'de.landevex.jira.addons.usermanager.queueSize', '5')
ON CONFLICT DO NOTHING;
