/*
 * Converts values both ways between Java types and the strings and CHARs carried in Oracle
 * parameters. Dates use one dd/MM/yyyy HH:mm:ss pattern, booleans become "S" or "N", and numbers
 * become plain decimal strings. On the way back, strings are first parsed to BigDecimal or Date,
 * and convert then narrows them to the requested class.
 */
package com.nl.geral.util;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.CHAR;

public class Converter {

	private static final String DATE_PATTERN = "dd/MM/yyyy HH:mm:ss";

	public static String toString(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof Date) {
			// A new SimpleDateFormat is made on each call because instances are not thread-safe;
			// the default time zone applies both here and when parsing.
			return new SimpleDateFormat(DATE_PATTERN).format(value);
		} else if (value instanceof Boolean) {
			return (Boolean) value ? "S" : "N";
		} else if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so 1E+3 is written as 1000.
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	public static CHAR toCHAR(Object value) throws SQLException {
		return value == null ? null : new CHAR(toString(value), CHAR.DEFAULT_CHARSET);
	}

	public static Object toObject(OracleCallableStatement stmt, int index, Class<? extends Object> clazz) throws SQLException {
		if (Number.class.isAssignableFrom(clazz)) {
			// This overload always uses the "S" convention, so a Boolean read through it is true
			// only for the string "S".
			return convert(stmt.getBigDecimal(index), clazz, "S");
		} else if (Date.class.isAssignableFrom(clazz)) {
			return convert(stmt.getTimestamp(index), clazz, "S");
		} else if (byte[].class.equals(clazz)) {
			return stmt.getBytes(index);
		}
		return convert(stmt.getString(index), clazz, "S");
	}

	static Object toObject(String value, Class<? extends Object> clazz, boolean indNumerico) throws ParseException {
		Object valor = value;
		if (value != null && Number.class.isAssignableFrom(clazz)) {
			valor = new BigDecimal(value);
		} else if (value != null && Date.class.isAssignableFrom(clazz)) {
			valor = new SimpleDateFormat(DATE_PATTERN).parse(value);
		}
		return convert(valor, clazz, indNumerico ? "1" : "S");
	}

	private static Object convert(Object value, Class<? extends Object> clazz, String yes) {
		if (value instanceof BigDecimal) {
			BigDecimal number = (BigDecimal) value;
			if (Integer.class.equals(clazz)) {
				// intValue and longValue drop any fraction and keep only the low-order bits on
				// overflow, so 2.9 becomes 2.
				return number.intValue();
			} else if (Long.class.equals(clazz)) {
				return number.longValue();
			} else if (Double.class.equals(clazz)) {
				return number.doubleValue();
			}
		} else if (value instanceof Date) {
			long time = ((Date) value).getTime();
			if (java.sql.Date.class.equals(clazz)) {
				return new java.sql.Date(time);
			} else if (Timestamp.class.equals(clazz)) {
				return new Timestamp(time);
			} else if (Time.class.equals(clazz)) {
				return new Time(time);
			}
			return new Date(time);
		} else if (value != null && Boolean.class.equals(clazz)) {
			return yes.equals(value);
		}
		return value;
	}

}
