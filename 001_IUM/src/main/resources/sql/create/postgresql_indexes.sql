-- IUM helper indexes (PostgreSQL). One statement per line; {schema} is the current schema.
CREATE INDEX IF NOT EXISTS ium_mem_parent_child ON {schema}.cwd_membership (lower_parent_name, child_id)
CREATE INDEX IF NOT EXISTS ium_mem_parent_lchild ON {schema}.cwd_membership (lower_parent_name, lower_child_name)
CREATE INDEX IF NOT EXISTS ium_user_lname_active ON {schema}.cwd_user (lower_user_name, active)
CREATE INDEX IF NOT EXISTS ium_uh_user_viewed ON {schema}.userhistoryitem (username, lastviewed)
CREATE INDEX IF NOT EXISTS ium_nav_lower_user ON {schema}."AO_B12B14_NAV_USER" (LOWER("USER_NAME"))
