-- Returns a row only when all IUM helper indexes exist (PostgreSQL).
SELECT COUNT(DISTINCT indexname) FROM pg_indexes WHERE schemaname = '{schema}' AND indexname IN ('ium_mem_parent_child', 'ium_mem_parent_lchild', 'ium_user_lname_active', 'ium_uh_user_viewed', 'ium_nav_lower_user') HAVING COUNT(DISTINCT indexname) = 5
