-- IUM helper indexes (SQL Server). One statement per line; {schema} is the current schema. No LOWER() index: it would need a computed column.
CREATE INDEX ium_mem_parent_child ON {schema}.cwd_membership (lower_parent_name, child_id)
CREATE INDEX ium_mem_parent_lchild ON {schema}.cwd_membership (lower_parent_name, lower_child_name)
CREATE INDEX ium_user_lname_active ON {schema}.cwd_user (lower_user_name, active)
CREATE INDEX ium_uh_user_viewed ON {schema}.userhistoryitem (username, lastviewed)
