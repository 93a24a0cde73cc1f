// Stand-in for org.ofbiz.core.entity.jdbc.dbtype.DatabaseType (host API).
package org.ofbiz.core.entity.jdbc.dbtype;

public interface DatabaseType {
    String getName();
}
