// Stand-in for com.atlassian.sal.api.transaction.TransactionCallback (host API).
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
