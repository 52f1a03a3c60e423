/*
 * Callback given a StatementExecutor, returning T and allowed to throw SQLException.
 */
package org.quavobex.db;

import java.sql.SQLException;

public interface TransactionExecutor<T> {
	T processTransaction(StatementExecutor statementExecutor) throws SQLException;
}
