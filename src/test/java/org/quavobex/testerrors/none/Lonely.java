package org.quavobex.testerrors.none;

import org.quavobex.injection.Injectable;
import org.quavobex.injection.Injected;
import org.quavobex.testapp.Greeter;

/**
 * Needs a Greeter where no implementation is scanned.
 */
@Injectable
public class Lonely {
	@Injected
	private Greeter greeter;
}
