package org.quavobex.services.db;

import java.util.List;

import org.quavobex.db.ResultProcessor;
import org.quavobex.db.TransactionExecutor;

public interface DatabaseService {
	<T> T execute(String sql, ResultProcessor<T> processor, Object... params);
	/**
	 * Passing a ResultProcessor or Class right after sql selects a typed overload instead of
	 * this one.
	 */
	boolean execute(String sql, Object... params);
	<T> List<T> execute(String sql, Class<T> cls, Object... params);
	<T> T executeTransaction(TransactionExecutor<T> transactionExecutor);
	
	void createTable(Class<?> cls);
	void insert(Object o);
	void insertList(List<?> list);
	void dropTable(Class<?> cls);
	void createDatabase(String... scanPaths);
	
	String getSql(String sqlFileName);
}
