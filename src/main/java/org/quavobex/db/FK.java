/*
 * Runtime field annotation naming a class and an FKCascadeType, which defaults to CASCADE_BOTH
 * when omitted.
 */
package org.quavobex.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FK {
	Class<?> value();
	FKCascadeType cascadeType() default FKCascadeType.CASCADE_BOTH;
}
