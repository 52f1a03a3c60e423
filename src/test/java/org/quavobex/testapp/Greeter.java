/*
 * The greeting contract, which the injector resolves to a scanned implementation.
 */
package org.quavobex.testapp;

public interface Greeter {
	String greet(String name);
}
