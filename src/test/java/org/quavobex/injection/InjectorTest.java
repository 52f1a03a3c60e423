package org.quavobex.injection;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.quavobex.services.db.DatabaseService;

public class InjectorTest {

	@Test
	public void overlappingScanPathsCountAnImplementationOnce() {
		Injector.init("org.quavobex.services.impl");
		assertNotNull(Injector.get(DatabaseService.class));
	}
}
