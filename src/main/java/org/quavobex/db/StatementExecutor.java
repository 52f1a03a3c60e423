package org.quavobex.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Runs the statements of a transaction on its one connection. It neither commits nor closes the
 * connection: the transaction's owner does.
 */
public class StatementExecutor {
	private final Connection conn;

	public StatementExecutor(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Runs a query and returns what the processor makes of its rows.
	 */
	public <T> T execute(String sql, ResultProcessor<T> processor, Object... params) throws SQLException {
		try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery()) {
			return processor.process(new QueryResult(rs));
		}
	}

	/**
	 * Runs a statement and returns whether its first result is a result set.
	 */
	public boolean execute(String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = prepare(sql, params)) {
			return stmt.execute();
		}
	}

	/**
	 * Runs a query and maps its rows to objects of cls through {@link ReflectProcessor}.
	 */
	public <T> List<T> execute(String sql, Class<T> cls, Object... params) throws SQLException {
		return execute(sql, new ReflectProcessor<>(cls), params);
	}

	private PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
		}
		return stmt;
	}
}
