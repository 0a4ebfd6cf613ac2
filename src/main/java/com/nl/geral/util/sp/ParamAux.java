/*
 * Holds one field's parameter state while SPExecute builds, binds and reads a call: annotation
 * flags, the value to bind, the setter for results, and the placeholder index of outputs. sqlType
 * turns these flags and the field class into a JDBC type.
 */
package com.nl.geral.util.sp;

import com.nl.geral.annotations.SPParam;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;

public class ParamAux {

	Field field;

	Class<? extends Object> clazz;

	SPParam.PARAM_TYPE tipo;

	Object valor;

	Method setter;

	int index;

	Class<? extends Object> generic;

	boolean recTp;

	boolean clob;

	boolean blob;

	boolean raise;

	int linesToIgnore;

	int sqlType() {
		// Flags are checked before the class, so a List field marked clob reports CLOB, not ARRAY.
		if (clob) {
			return Types.CLOB;
		} else if (blob) {
			return Types.BLOB;
		} else if (List.class.isAssignableFrom(clazz) || recTp) {
			return Types.ARRAY;
		} else if (Number.class.isAssignableFrom(clazz)) {
			return Types.NUMERIC;
		} else if (Date.class.isAssignableFrom(clazz)) {
			if (clazz.equals(Timestamp.class)) {
				return Types.TIMESTAMP;
			} else if (clazz.equals(Time.class)) {
				return Types.TIME;
			}
			return Types.DATE;
		} else {
			return Types.VARCHAR;
		}
	}

}
