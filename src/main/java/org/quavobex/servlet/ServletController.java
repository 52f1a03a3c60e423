/*
 * Binds a request path to one reflective method on a controller object. processRequest parses the
 * body into requestClass, then invokes the method with that body and the ApiRequest, so the target
 * method must take those two arguments in that order.
 */
package org.quavobex.servlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.quavobex.servlet.exceptions.ApiException;

public class ServletController {

    private final String requestPath;
    private final Method method;
    private final Object controller;
    private final Class<?> requestClass;

    public ServletController(String requestPath, Object controller, Method method, Class<?> requestClass) {
        this.requestPath = requestPath;
        this.method = method;
        this.controller = controller;
        this.requestClass = requestClass;
    }

    public Object getController() {
        return controller;
    }

    public Method getMethod() {
        return method;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public Object processRequest(ApiRequest request) {
        try {

            final Object body = request.getRequestBody(getRequestClass());

            return this.getMethod().invoke(this.getController(), body, request);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
            // An ApiException thrown inside the controller is unwrapped from
            // InvocationTargetException and rethrown unchanged, keeping its status; any other
            // failure becomes a 500 naming the path.
            if (e instanceof  InvocationTargetException && e.getCause() instanceof ApiException) {
                throw (ApiException)e.getCause();
            }
            throw new ApiException(500, String.format("Error in controller %s", requestPath));
        }
    }

    public Class<?> getRequestClass() {
        return requestClass;
    }
}
