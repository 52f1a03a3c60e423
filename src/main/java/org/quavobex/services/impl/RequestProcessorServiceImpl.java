/*
 * Routes a request to the controller registered under its path and serializes the controller's
 * returned object to JSON with Gson. Controllers are keyed by their own request path through
 * addController.
 */
package org.quavobex.services.impl;

import com.google.gson.Gson;

import java.util.HashMap;

import org.quavobex.injection.Injectable;
import org.quavobex.services.RequestProcessorService;
import org.quavobex.servlet.ApiRequest;
import org.quavobex.servlet.ServletController;
import org.quavobex.servlet.exceptions.ApiException;

@Injectable
public class RequestProcessorServiceImpl implements RequestProcessorService {

    private HashMap<String, ServletController> controllers = new HashMap<>();

    @Override
    public String processRequest(String path, ApiRequest request) {

        final ServletController controller = controllers.get(path);

        // An unregistered path raises an ApiException with 404 instead of returning anything.
        if (controller == null) {
            throw new ApiException(404, 404, String.format("Controller %s not found", path));
        } else {
            return new Gson().toJson(controller.processRequest(request));
        }
    }

    @Override
    public void addController(ServletController controller) {
        System.out.println(String.format("New request controller %s", controller.getRequestPath()));
        // Registering another controller with an equal path replaces the earlier one.
        controllers.put(controller.getRequestPath(), controller);
    }
}
