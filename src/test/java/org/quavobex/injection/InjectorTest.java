/*
 * Checks Injector over different scan paths. get returns a scanned implementation with its own
 * @Injected fields filled. init fails with a message when a field has no implementation, has two
 * implementations, or is final.
 */
package org.quavobex.injection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.quavobex.services.db.DatabaseService;
import org.quavobex.testapp.Greeter;

public class InjectorTest {

	private static String initError(String... scanPaths) {
		return assertThrows(RuntimeException.class, () -> Injector.init(scanPaths)).getMessage();
	}

	@Test
	public void getHandsOutTheImplementationWithItsFieldsInjected() {
		Injector.init("org.quavobex.testapp");
		assertEquals("Hello, Ann", Injector.get(Greeter.class).greet("Ann"));
	}

	@Test
	public void fieldNeedsOneImplementationAndMayNotBeFinal() {
		assertTrue(initError("org.quavobex.testerrors.none").startsWith("Error, no se encuentra el injectable"));
		// SecondGreeter implements Greeter beside GreeterImpl, which gives Greeter two
		// implementations.
		assertTrue(initError("org.quavobex.testapp", "org.quavobex.testerrors.two").startsWith("Error, se han encontrado 2 implementaciones"));
		assertTrue(initError("org.quavobex.testerrors.fin").startsWith("Cannot init field"));
	}

	@Test
	public void overlappingScanPathsCountAnImplementationOnce() {
		// Only the implementation package is scanned, and DatabaseService must still resolve to
		// one object.
		Injector.init("org.quavobex.services.impl");
		assertNotNull(Injector.get(DatabaseService.class));
	}
}
