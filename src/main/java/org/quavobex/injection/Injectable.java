package org.quavobex.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Anotación para marcar clases como objetos a inyectar en los campos que lo necesiten.
 * Las clases anotadas deben tener un constructor por defecto. Se pueden usar otros objetos
 * inyectables en sus campos con <code>@Injected</code>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Injectable {

}
