/*
 * Builds a static registry holding one instance per @Injectable class found under a base package
 * and caller-given packages, then fills their @Injected fields from that registry. init must run
 * before get or injectInstance, since both read the shared map and path list it sets. Fields
 * resolve by exact type or by a registered subtype found through reflection scanning, and when
 * scan paths are set each needs exactly one match. Only fields declared on the object's own class
 * are filled, not inherited ones.
 */
package org.quavobex.injection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;

/**
 * Esta clase se encarga de realizar inyecciones de dependencias
 * en el sistema. Hay que usar <code>init()</code> para inicializar
 * el sistema y <code>get()</code> para obtener objetos a mano.
 */
public class Injector {
	private static final String BASE_SCAN_PATH = "org.quavobex.services";
	/**
	 * Maps each class to its single instance; null until init runs.
	 */
	private static Map<Class<?>, Object> injectableMap;
	/**
	 * Caller paths plus the base path, searched for subtypes when resolving fields and lookups.
	 */
	private static List<String> scanPaths;

	/**
	 * Este método se encarga de inicializar el injector, escaneando e instanciando las clases, a la espera de ser solicitadas.
	 * También inicializará todos los campos inyectados en las instancias creadas.
	 */
	public static void init(String... scanPaths)  {
		System.out.println("Inicializando injector de dependencias...");

		try {
			// Copied into an ArrayList because Arrays.asList is fixed-size and the base path is
			// appended below.
			Injector.scanPaths = new ArrayList<>(Arrays.asList(scanPaths));
			// Escanea base services path
			Set<Class<?>> allInjectables = getInjectables(BASE_SCAN_PATH);
			// Escanea los packages definidos por el usuario
			for (String path : scanPaths) {
				Set<Class<?>> injectables = getInjectables(path);
				allInjectables.addAll(injectables);
			}
			// Añade el path base como ruta de escaneo para el usuario
			Injector.scanPaths.add(BASE_SCAN_PATH);

			// All instances are created before any field is set, so injectables can refer to each
			// other regardless of creation order.
			injectableMap = instantiate(allInjectables.toArray(new Class<?>[0]));
			initFields(injectableMap, Injector.scanPaths);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		System.out.println("Injector de dependencias inicializado");
		System.out.println();
	}

	/**
	 * Obtiene un injectable del tipo cls especificado
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(Class<T> cls) {
		// The exact type wins; otherwise the first registered subtype found, in scan path order,
		// is returned, or null if there is none.
		if (injectableMap.containsKey(cls)) {
			return (T) injectableMap.get(cls);
		}

		for (String scanPath : scanPaths) {
			Reflections ref = new Reflections(scanPath);
			Set<?> subtypes = ref.getSubTypesOf(cls);
			for (Object subtype : subtypes) {
				if (injectableMap.containsKey(subtype)) {
					return (T) injectableMap.get(subtype);
				}
			}
		}

		return null;
	}

	private static void initFields(Map<Class<?>, Object> injectableMap, List<String> scanPaths) {
		for (Object object : injectableMap.values()) {
			System.out.println(String.format("Initializing injectable '%s'", object.getClass().getSimpleName()));
			for (Field f : object.getClass().getDeclaredFields()) {
				if (!f.isAnnotationPresent(Injected.class)) continue;
				// After init the list always holds the base path, so calls coming from init always
				// take the subtype-aware overload.
				if (scanPaths == null || scanPaths.size() == 0) {
					initField(f, object, injectableMap);
				}
				else {
					initField(f, object, injectableMap, scanPaths);
				}
			}
		}
	}

	/**
	 * Exactly one candidate is required, counting registered subtypes from every scan path plus
	 * the exact type. A subtype found under overlapping paths, such as "org.quavobex" and
	 * "org.quavobex.services", counts once.
	 */
	private static void initField(Field field, Object instance, Map<Class<?>, Object> injectableMap, List<String> scanPaths) {
		try {
			// Final fields are refused up front; the catch below wraps this into a
			// RuntimeException.
			if (Modifier.isFinal(field.getModifiers())) {
				throw new IllegalAccessException("Field is final");
			}

			int implementationCount = 0;
			Object injectable = null;
			Set<Object> counted = new HashSet<>();

			for (String scanPath : scanPaths) {
				Reflections ref = new Reflections(scanPath);
				Set<?> subtypes = ref.getSubTypesOf(field.getType());
				for (Object subtype : subtypes) {
					if (injectableMap.containsKey(subtype) && counted.add(subtype)) {
						implementationCount++;
						injectable = injectableMap.get(subtype);
					}
				}
			}

			// Example: a field typed as registered class C, whose registered subclass D is also
			// found, counts C and D, giving 2, and throws.
			if (injectableMap.containsKey(field.getType())) {
				implementationCount++;
				injectable = injectableMap.get(field.getType());
			}

			if (implementationCount != 1) {
				if (implementationCount > 1) {
					throw new RuntimeException(String.format("Error, se han encontrado %d implementaciones para '%s'. Campo '%s'", implementationCount, field.getType(), field));
				}

				throw new RuntimeException(String.format("Error, no se encuentra el injectable '%s'. Campo '%s'", field.getType(), field));
			}

			// Allows private fields to be written.
			field.setAccessible(true);
			field.set(instance, injectable);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(String.format("Cannot init field '%s'", field), e);
		}
	}

	/**
	 * Exact-type match only; an implementation registered under a subtype is not found here.
	 */
	private static void initField(Field field, Object instance, Map<Class<?>, Object> injectableMap) {
		try {
			if (Modifier.isFinal(field.getModifiers())) {
				throw new IllegalAccessException("Field is final");
			}
			if (!injectableMap.containsKey(field.getType())) {
				throw new RuntimeException(String.format("Error, no se encuentra el injectable '%s'. Campo '%s'", field.getType(), field));
			}

			field.setAccessible(true);
			field.set(instance, injectableMap.get(field.getType()));
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(String.format("Cannot init field '%s'", field), e);
		}
	}

	private static Set<Class<?>> getInjectables(String scanPath) {
		System.out.println(String.format("Escaneando: '%s'", scanPath));

		Reflections ref = new Reflections(scanPath);
		// Collects @Injectable classes found by scanning scanPath; the count is logged.
		Set<Class<?>> injectables = ref.getTypesAnnotatedWith(Injectable.class);

		System.out.println(String.format("%d clases encontradas.", injectables.size()));
		return injectables;
	}

	private static Map<Class<?>, Object> instantiate(Class<?>... classes) {
		Map<Class<?>, Object> injectableMap = new HashMap<>();

		for (Class<?> c : classes) {
			try {
				// Each class needs an accessible no-argument constructor; any failure aborts the
				// whole init with the class named.
				injectableMap.put(c, c.getDeclaredConstructor().newInstance());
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

		return injectableMap;
	}

	public static Object injectInstance(Object object) {
		for (Field f : object.getClass().getDeclaredFields()) {
			if (!f.isAnnotationPresent(Injected.class)) continue;
			if (scanPaths == null || scanPaths.size() == 0) {
				initField(f, object, injectableMap);
			}
			else {
				initField(f, object, injectableMap, scanPaths);
			}
		}

		return object;
	}
}
