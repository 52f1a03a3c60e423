package org.quavobex.db;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds one T per row with its no-arg constructor, setting each {@link Column} field from the
 * column labelled with that Column's value.
 */
public class ReflectProcessor<T> implements ResultProcessor<List<T>> {
	private final Class<T> cls;

	public ReflectProcessor(Class<T> cls) {
		this.cls = cls;
	}

	@Override
	public List<T> process(QueryResult result) {
		List<T> list = new ArrayList<>();
		try {
			for (Map<String, Object> row : result.getRows()) {
				T object = cls.getDeclaredConstructor().newInstance();
				for (Field f : cls.getDeclaredFields()) {
					if (!f.isAnnotationPresent(Column.class)) continue;
					// Fields without a column in the query, or with a null value, keep their default.
					Object value = row.get(f.getAnnotation(Column.class).value());
					if (value != null) {
						f.setAccessible(true);
						f.set(object, value);
					}
				}
				list.add(object);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(String.format("Cannot build '%s' from the query", cls), e);
		}
		return list;
	}
}
