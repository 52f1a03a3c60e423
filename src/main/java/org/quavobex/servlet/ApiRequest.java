/*
 * Wraps a servlet request so controllers can read its path info and its body, either as raw text
 * or parsed by Gson into a given class.
 */
package org.quavobex.servlet;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class ApiRequest {

    private final HttpServletRequest httpRequest;

    public ApiRequest(HttpServletRequest httpRequest ) {
        this.httpRequest = httpRequest;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public String getRequestBody() {
        try {
            // Lines are joined with no separator, so line breaks in the body are dropped; I/O
            // failures are rethrown unchecked.
            return
                    httpRequest.getReader().lines().collect(Collectors.joining());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public <T> T getRequestBody(Class<T> cls) {
        return new Gson().fromJson(getRequestBody(), cls);
    }

    public String getPath() {
        // Servlet path info may be null when the request carries none.
        return httpRequest.getPathInfo();
    }
}
