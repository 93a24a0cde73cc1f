-- Returns a row only when all IUM helper indexes exist (SQL Server).
SELECT COUNT(DISTINCT i.name) FROM sys.indexes i JOIN sys.tables t ON t.object_id = i.object_id JOIN sys.schemas s ON s.schema_id = t.schema_id WHERE s.name = '{schema}' AND i.name IN ('ium_mem_parent_child', 'ium_mem_parent_lchild', 'ium_user_lname_active', 'ium_uh_user_viewed') HAVING COUNT(DISTINCT i.name) = 4
