/*
 * Maps beans to and from flat string records and tables. Writing reads each mapped field through
 * its getter and turns the values into CHARs with Converter, one record per bean in a table.
 * Reading builds a bean through its public no-argument constructor and passes each element, parsed
 * by Converter, to the matching setter. Elements match fields by position only, so a record must
 * be read with the same clazz and fieldNames it was written with.
 */
package com.nl.geral.util;

import com.nl.geral.util.oracle.NlVarchar2RecTp;
import com.nl.geral.util.oracle.NlVarchar2TabTp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.sql.CHAR;

public class ArrayReader {

	/**
	 * Per bean class, whether read counts "1" rather than "S" as true for Boolean fields; a null
	 * map, or a class not in it, means "S".
	 */
	private Map<Class, Boolean> mapIndNumerico;

	private Class<? extends Object> clazz;

	private String[] fieldNames;

	public ArrayReader() {
	}

	public ArrayReader(Class<? extends Object> clazz, String[] fieldNames) {
		this(null, clazz, fieldNames);
	}

	public ArrayReader(Map<Class, Boolean> mapIndNumerico, Class<? extends Object> clazz, String[] fieldNames) {
		this.mapIndNumerico = mapIndNumerico;
		this.clazz = clazz;
		this.fieldNames = fieldNames;
	}

	public static Method getGetterMethod(Class<? extends Object> clazz, Field field) {
		Method getter = method(clazz, "get", field);
		// Tries getX first, then isX for boolean-style getters; gives null when neither is public.
		return getter != null ? getter : method(clazz, "is", field);
	}

	public static Method getSetterMethod(Class<? extends Object> clazz, Field field) {
		return method(clazz, "set", field, field.getType());
	}

	private static Method method(Class<? extends Object> clazz, String prefix, Field field, Class<?>... types) {
		String name = field.getName();
		try {
			// getMethod sees only public methods, inherited ones included; a field named amount
			// gives getAmount.
			return clazz.getMethod(prefix + name.substring(0, 1).toUpperCase() + name.substring(1), types);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * With no names, every non-static field declared on clazz itself is mapped, but inherited
	 * fields are not; a listed name not declared there throws NoSuchFieldException.
	 */
	private List<Field> fields() throws NoSuchFieldException {
		List<Field> fields = new ArrayList<>();
		if (fieldNames == null) {
			for (Field f : clazz.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					fields.add(f);
				}
			}
		} else {
			for (String name : fieldNames) {
				fields.add(clazz.getDeclaredField(name));
			}
		}
		return fields;
	}

	public NlVarchar2RecTp convertCollectionToNlVarchar2RecTp(List<? extends Object> list) throws SQLException {
		CHAR[] chr = new CHAR[list.size()];
		for (int i = 0; i < chr.length; i++) {
			chr[i] = Converter.toCHAR(list.get(i));
		}
		NlVarchar2RecTp rec = new NlVarchar2RecTp();
		rec.setArray(chr);
		return rec;
	}

	public NlVarchar2RecTp convertToNlVarchar2RecTp(Object bean) throws Exception {
		List<Object> values = new ArrayList<>();
		for (Field f : fields()) {
			values.add(getGetterMethod(clazz, f).invoke(bean));
		}
		return convertCollectionToNlVarchar2RecTp(values);
	}

	public NlVarchar2TabTp convertToNlVarchar2TabTp(Collection<? extends Object> beans) throws Exception {
		List<NlVarchar2RecTp> list = new ArrayList<>();
		for (Object bean : beans) {
			list.add(convertToNlVarchar2RecTp(bean));
		}
		NlVarchar2TabTp tab = new NlVarchar2TabTp();
		tab.setArray(list.toArray(new NlVarchar2RecTp[list.size()]));
		return tab;
	}

	public Object read(NlVarchar2RecTp rec) throws Exception {
		Object bean = clazz.getConstructor().newInstance();
		boolean indNumerico = mapIndNumerico != null && Boolean.TRUE.equals(mapIndNumerico.get(clazz));
		List<Field> fields = fields();
		CHAR[] chr = rec.getArray();
		// Stops at the shorter side: a record with fewer elements than fields leaves the remaining
		// fields at their defaults, and extra elements are ignored.
		for (int i = 0; i < fields.size() && i < chr.length; i++) {
			Field f = fields.get(i);
			String value = chr[i] == null ? null : chr[i].getString();
			getSetterMethod(clazz, f).invoke(bean, Converter.toObject(value, f.getType(), indNumerico));
		}
		return bean;
	}

}
