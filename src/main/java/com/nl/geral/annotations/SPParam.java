/*
 * Marks a field as a call parameter; its flags select bind direction, array, CLOB or BLOB typing,
 * leading rows to skip, and throwing on a non-empty returned table.
 */
package com.nl.geral.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface SPParam {

	PARAM_TYPE type() default PARAM_TYPE.IN;

	boolean recTp() default false;

	int linesToIgnore() default 0;

	boolean clob() default false;

	boolean blob() default false;

	boolean raise() default false;

	public static enum PARAM_TYPE {
		IN, OUT, IN_OUT, RETURN;
	}

}
