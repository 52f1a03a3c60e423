/*
 * The Greeter implementation scanned in testapp. Its logger is filled by the injector, so it works
 * only as built by Injector.
 */
package org.quavobex.testapp;

import org.quavobex.injection.Injectable;
import org.quavobex.injection.Injected;
import org.quavobex.services.Logger;

@Injectable
public class GreeterImpl implements Greeter {
	@Injected
	private Logger log;

	@Override
	public String greet(String name) {
		log.i("Greeting " + name);
		return "Hello, " + name;
	}
}
