/*
 * Callback that turns a QueryResult into a value of type T.
 */
package org.quavobex.db;

public interface ResultProcessor<T> {
	T process(QueryResult result);
}
