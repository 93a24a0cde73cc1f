// Stand-in for the ActiveObjects plugin's entity access service (host API).
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import java.util.Map;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Declares fewer methods than the real ActiveObjects interface, which also offers count and
 * stream.
 */
public interface ActiveObjects {

    <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);

    <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params);

    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    <T> T executeInTransaction(TransactionCallback<T> callback);

    ActiveObjectsModuleMetaData moduleMetaData();

    void delete(RawEntity<?>... entities);

    void migrate(Class<? extends RawEntity<?>>... entities);
}
