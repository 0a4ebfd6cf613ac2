/*
 * Usable only inside RecTpData; it pairs a procedure name, matched ignoring case, with its field
 * names.
 */
package com.nl.geral.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface RecTpProcData {

	String procName() default "";

	String[] fields() default {};

}
