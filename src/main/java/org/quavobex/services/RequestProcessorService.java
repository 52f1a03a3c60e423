package org.quavobex.services;

import org.quavobex.servlet.ApiRequest;
import org.quavobex.servlet.ServletController;

public interface RequestProcessorService {
	String processRequest(String requestType, ApiRequest request);
	void addController(ServletController controller);
}
