-- Drops the IUM helper indexes (PostgreSQL). One statement per line; {schema} is the current schema.
DROP INDEX IF EXISTS {schema}.ium_mem_parent_child
DROP INDEX IF EXISTS {schema}.ium_mem_parent_lchild
DROP INDEX IF EXISTS {schema}.ium_user_lname_active
DROP INDEX IF EXISTS {schema}.ium_uh_user_viewed
DROP INDEX IF EXISTS {schema}.ium_nav_lower_user
