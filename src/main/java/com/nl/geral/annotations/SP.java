/*
 * Marks a class as a stored-call descriptor: name gives the routine to call, and FUNCTION adds a
 * leading return placeholder.
 */
package com.nl.geral.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface SP {

	String name();

	SP_TYPE type() default SP_TYPE.PROCEDURE;

	public static enum SP_TYPE {

		PROCEDURE,

		FUNCTION

	}

}
