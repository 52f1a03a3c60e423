/*
 * Entry point of the API. init reads the package list, builds the injector over those packages,
 * then registers their controllers into the request processor it takes from the injector. The
 * injector must exist before that processor can be fetched. Every GET and POST goes through
 * processRequest, which writes the processor's JSON answer for the request path, or a JSON error
 * object when an ApiException is thrown.
 */
package org.quavobex.servlet;

import com.google.gson.JsonObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quavobex.injection.ControllerManager;
import org.quavobex.injection.Injector;
import org.quavobex.services.RequestProcessorService;
import org.quavobex.servlet.exceptions.ApiException;

/**
 * The servlet the container starts. On init it builds the injectables and registers the
 * controllers of the packages named by the init-param "packages" (comma-separated); each request
 * is answered with the JSON of the controller registered for its path.
 */
public class ApiServlet extends HttpServlet {

    private RequestProcessorService rpService;

    @Override
    public void init() throws ServletException {
        // The value is trimmed and the regex also takes the spaces around each comma, so " a , b "
        // gives ["a", "b"].
        String[] packages = getInitParameter("packages").trim().split("\\s*,\\s*");
        Injector.init(packages);
        // This must follow Injector.init, and the controllers scanned below register into this one
        // processor.
        rpService = Injector.get(RequestProcessorService.class);
        for (String scanPath : packages) {
            ControllerManager.scanControllers(scanPath, rpService);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        processRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        processRequest(req, resp);
    }

    private void processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ApiRequest apiRequest = new ApiRequest(req);
        // The type and encoding are set before anything is written, so they go into the response
        // header.
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        try {
            // Only ApiException is caught here; its status replaces the default 200.
            resp.getWriter().write(rpService.processRequest(apiRequest.getPath(), apiRequest));
        } catch (ApiException e) {
            JsonObject error = new JsonObject();
            // The code and the status can differ: ApiException(409, 4091, "taken") is answered
            // with status 409 and the body {"code":4091,"message":"taken"}.
            error.addProperty("code", e.getCode());
            error.addProperty("message", e.getMessage());
            resp.setStatus(e.getStatus());
            resp.getWriter().write(error.toString());
        }
    }
}
