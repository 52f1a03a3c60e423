package org.quavobex.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Anotación para marcar métodos como funciones de controlador.
 * <ul>
 * <li>
 * <code>value</code>: Tipo de petición que atiende el controlador.
 * </li>
 * </ul>
 * El primer parámetro del método corresponde al cuerpo de la petición.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Controller {
	/**
	 * The first parameter's type is read during scanning, so methods without parameters fail.
	 */
	String value();
}
