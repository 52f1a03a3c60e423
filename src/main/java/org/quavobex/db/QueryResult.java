package org.quavobex.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a ResultSet, read when built, so processors see them without SQL exceptions.
 */
public class QueryResult {
	private final List<Map<String, Object>> rows = new ArrayList<>();

	public QueryResult(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next()) {
			// Each value is kept under its column label, in the select list's order.
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				row.put(meta.getColumnLabel(i), rs.getObject(i));
			}
			rows.add(row);
		}
	}

	public List<Map<String, Object>> getRows() {
		return rows;
	}
}
