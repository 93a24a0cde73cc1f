-- IUM helper indexes for other databases (plain SQL, tables in the connection's default schema). One statement per line.
CREATE INDEX ium_mem_parent_child ON cwd_membership (lower_parent_name, child_id)
CREATE INDEX ium_mem_parent_lchild ON cwd_membership (lower_parent_name, lower_child_name)
CREATE INDEX ium_user_lname_active ON cwd_user (lower_user_name, active)
CREATE INDEX ium_uh_user_viewed ON userhistoryitem (username, lastviewed)
