-- Drops the IUM helper indexes for other databases (plain SQL). One statement per line.
DROP INDEX ium_mem_parent_child
DROP INDEX ium_mem_parent_lchild
DROP INDEX ium_user_lname_active
DROP INDEX ium_uh_user_viewed
