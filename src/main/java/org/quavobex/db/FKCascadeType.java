/*
 * Four cascade options for FK, which defaults to CASCADE_BOTH.
 */
package org.quavobex.db;

public enum FKCascadeType {
	RESTRICT_BOTH,
	CASCADE_BOTH,
	UPDATE_CASCADE_DELETE_RESTRICT,
	UPDATE_RESTRICT_DELETE_CASCADE
}
