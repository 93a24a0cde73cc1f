-- Returns a row only when all IUM helper indexes exist (databases with an information_schema.indexes view, such as H2).
SELECT COUNT(DISTINCT index_name) FROM information_schema.indexes WHERE UPPER(index_name) IN ('IUM_MEM_PARENT_CHILD', 'IUM_MEM_PARENT_LCHILD', 'IUM_USER_LNAME_ACTIVE', 'IUM_UH_USER_VIEWED') HAVING COUNT(DISTINCT index_name) = 4
