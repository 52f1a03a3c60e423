package org.quavobex.servlet;

import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through ApiServlet as Jetty drives it, with the controllers of org.quavobex.testapp.
 */
public class ApiServletTest {
	private static Server server;
	private static LocalConnector connector;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		connector = new LocalConnector(server);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		// The servlet prefix is not part of the controller path: the 404 for /api/nothing names
		// /nothing.
		context.addServlet(ApiServlet.class, "/api/*").setInitParameter("packages", "org.quavobex.testapp");
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String post(String path, String body) throws Exception {
		// Content-Length comes from body.length(), which counts chars. That equals the byte count
		// only for ASCII bodies like these.
		return connector.getResponse(String.format(
				"POST %s HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Length: %d\r\n\r\n%s",
				path, body.length(), body));
	}

	@Test
	public void requestReachesItsControllerAndIsAnsweredAsJson() throws Exception {
		String response = post("/api/greet", "{\"name\": \"Ann\"}");
		assertTrue(response, response.startsWith("HTTP/1.1 200 "));
		assertTrue(response, response.contains("Content-Type: application/json;charset=utf-8"));
		// A returned String is written as a JSON string, quotes included.
		assertTrue(response, response.endsWith("\r\n\r\n\"Hello, Ann\""));
	}

	@Test
	public void errorsAreAnsweredWithTheirStatus() throws Exception {
		String missing = post("/api/nothing", "");
		assertTrue(missing, missing.startsWith("HTTP/1.1 404 "));
		assertTrue(missing, missing.endsWith("{\"code\":404,\"message\":\"Controller /nothing not found\"}"));
		String conflict = post("/api/conflict", "");
		assertTrue(conflict, conflict.startsWith("HTTP/1.1 409 "));
		assertTrue(conflict, conflict.endsWith("{\"code\":4091,\"message\":\"taken\"}"));
		String failure = post("/api/fail", "");
		// A non-ApiException is answered with 500, and only the status is checked.
		assertTrue(failure, failure.startsWith("HTTP/1.1 500 "));
	}
}
