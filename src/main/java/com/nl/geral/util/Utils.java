/*
 * Tests a value's membership among varargs using equals, and treats a null collection as empty.
 */
package com.nl.geral.util;

import java.util.Arrays;
import java.util.Collection;

public class Utils {

	public static boolean contains(Object value, Object... values) {
		return Arrays.asList(values).contains(value);
	}

	public static boolean isEmpty(Collection<? extends Object> collection) {
		return collection == null || collection.isEmpty();
	}

}
