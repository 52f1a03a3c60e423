package org.quavobex.testerrors.two;

import org.quavobex.injection.Injectable;
import org.quavobex.injection.Injected;
import org.quavobex.testapp.Greeter;

/**
 * Scanned with org.quavobex.testapp, a second Greeter that itself needs the one Greeter.
 */
@Injectable
public class SecondGreeter implements Greeter {
	@Injected
	private Greeter other;

	@Override
	public String greet(String name) {
		return other.greet(name);
	}
}
