-- Returns a row only when all IUM helper indexes exist (MySQL).
SELECT COUNT(DISTINCT index_name) FROM information_schema.statistics WHERE table_schema = '{schema}' AND index_name IN ('ium_mem_parent_child', 'ium_mem_parent_lchild', 'ium_user_lname_active', 'ium_uh_user_viewed') HAVING COUNT(DISTINCT index_name) = 4
