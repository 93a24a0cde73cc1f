-- Drops the IUM helper indexes (Oracle). One statement per line, no trailing semicolon; {schema} is the current schema.
DROP INDEX {schema}.ium_mem_parent_child
DROP INDEX {schema}.ium_mem_parent_lchild
DROP INDEX {schema}.ium_user_lname_active
DROP INDEX {schema}.ium_uh_user_viewed
DROP INDEX {schema}.ium_nav_lower_user
