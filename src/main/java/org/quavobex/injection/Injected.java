package org.quavobex.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Anotación para marcar campos que necesitan ser inyectados. Los objetos vinculados a campos
 * con esta anotación deben estar anotados con <code>@Injectable</code>.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Injected {

}
