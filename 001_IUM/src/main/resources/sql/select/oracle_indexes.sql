-- Returns a row only when all IUM helper indexes exist (Oracle).
SELECT COUNT(DISTINCT index_name) FROM all_indexes WHERE owner = '{schema}' AND index_name IN ('IUM_MEM_PARENT_CHILD', 'IUM_MEM_PARENT_LCHILD', 'IUM_USER_LNAME_ACTIVE', 'IUM_UH_USER_VIEWED', 'IUM_NAV_LOWER_USER') HAVING COUNT(DISTINCT index_name) = 5
