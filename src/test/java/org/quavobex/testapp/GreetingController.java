/*
 * Test controllers. /greet reads "name" from the JSON body map and answers through the injected
 * Greeter. /conflict throws an ApiException whose code differs from its status, and /fail throws
 * an ordinary exception.
 */
package org.quavobex.testapp;

import java.util.Map;

import org.quavobex.injection.Controller;
import org.quavobex.injection.Injected;
import org.quavobex.servlet.ApiRequest;
import org.quavobex.servlet.exceptions.ApiException;

public class GreetingController {
	@Injected
	private Greeter greeter;

	@Controller("/greet")
	public String greet(Map<String, String> body, ApiRequest request) {
		return greeter.greet(body.get("name"));
	}

	@Controller("/conflict")
	public Object conflict(Object body, ApiRequest request) {
		throw new ApiException(409, 4091, "taken");
	}

	@Controller("/fail")
	public Object fail(Object body, ApiRequest request) {
		throw new IllegalStateException("broken");
	}
}
