/*
 * Finds the methods carrying @Controller under a package prefix, builds one shared instance per
 * declaring class with its @Injected fields filled, and registers one ServletController per method
 * with the given service. Two passes are used so every instance exists before any controller is
 * registered.
 */
package org.quavobex.injection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.quavobex.services.RequestProcessorService;
import org.quavobex.servlet.ServletController;
import org.reflections.Reflections;
import org.reflections.scanners.MethodAnnotationsScanner;

/**
 * Esta clase se encarga de encontrar y crear los controladores a través de
 * los métodos anotados con <code>Controller</code>.
 */
public class ControllerManager {
	public static void scanControllers(String scanPath, RequestProcessorService rpService) {
		try {
			Map<Class<?>, Object> controllerInstanceMap = new HashMap<>();
			Reflections ref = new Reflections(scanPath, new MethodAnnotationsScanner());
			Set<Method> methods = ref.getMethodsAnnotatedWith(Controller.class);

			for (Method method : methods) {
				Class<?> c = method.getDeclaringClass();
				// Several controller methods in one class share a single instance.
				if (controllerInstanceMap.containsKey(c)) continue;

				try {
					// Needs a no-argument constructor, and Injector.init must have run first
					// because injection reads the map it builds.
					Object instance = Injector.injectInstance(c.getDeclaredConstructor().newInstance());
					controllerInstanceMap.put(c, instance);
				} catch (
						InstantiationException |
								IllegalAccessException |
								IllegalArgumentException |
								InvocationTargetException |
								NoSuchMethodException |
								SecurityException e
				) {
					throw new RuntimeException(String.format("Cannot instantiate class '%s'", c), e);
				}
			}

			for (Method method : methods) {
				Controller annotation = method.getAnnotation(Controller.class);
				String requestType = annotation.value();
				// The first parameter type is taken as the request body class; a method with no
				// parameters throws here.
				Class<?> requestClass = method.getParameterTypes()[0];
				Class<?> controllerClass = method.getDeclaringClass();
				Object controller = controllerInstanceMap.get(controllerClass);

				ServletController servletController = new ServletController(
						requestType,
						controller,
						method,
						requestClass
				);

				rpService.addController(servletController);
			}
		} catch (Exception e) {
			// Only unchecked exceptions can reach this block, so rethrowing compiles without a
			// throws clause.
			e.printStackTrace();
			throw e;
		}
	}
}
