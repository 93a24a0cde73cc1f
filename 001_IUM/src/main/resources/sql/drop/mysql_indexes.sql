-- Drops the IUM helper indexes (MySQL). One statement per line; {schema} is the current database.
DROP INDEX ium_mem_parent_child ON {schema}.cwd_membership
DROP INDEX ium_mem_parent_lchild ON {schema}.cwd_membership
DROP INDEX ium_user_lname_active ON {schema}.cwd_user
DROP INDEX ium_uh_user_viewed ON {schema}.userhistoryitem
