/*
 * Stand-in for the Oracle server, which no machine here runs: a JDBC connection whose stored
 * procedures and functions are Java code that a test or the example defines on it by name.
 */
package stub;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import sun.misc.Unsafe;

public class OracleServer {

	public interface Procedure {
		void run(Object[] values) throws Exception;
	}

	private Map<String, Procedure> procedures = new HashMap<>();

	public List<String> clientInfo = new ArrayList<>();

	public List<List<Object>> registered = new ArrayList<>();

	/**
	 * Every connection method other than prepareCall, prepareStatement and createARRAY returns
	 * null and does nothing. createARRAY ignores the type name, which the Oracle driver looks up
	 * in the database.
	 */
	public Connection connection = (Connection) proxy(OracleConnection.class, (p, m, a) -> {
		if (m.getName().equals("prepareCall")) {
			return call((String) a[0]);
		} else if (m.getName().equals("prepareStatement")) {
			return clientInfoStatement();
		}
		return m.getName().equals("createARRAY") ? array((Object[]) a[1]) : null;
	});

	public void define(String name, Procedure procedure) {
		procedures.put(name.toUpperCase(), procedure);
	}

	private Object call(String sql) throws SQLException {
		String procName = sql.replaceAll(".*call (\\w+).*", "$1");
		Procedure procedure = procedures.get(procName.toUpperCase());
		if (procedure == null) {
			throw new SQLException("PLS-00201: identifier '" + procName + "' must be declared");
		}
		Object[] values = new Object[sql.replaceAll("[^?]", "").length() + 1];
		Set<Object> bound = new HashSet<>(), out = new HashSet<>();
		return proxy(OracleCallableStatement.class, (p, method, a) -> {
			String name = method.getName();
			if (name.equals("execute")) {
				if (bound.size() < values.length - 1) {
					throw new SQLException("ORA-17041: Missing IN or OUT parameter");
				}
				procedure.run(values);
				return false;
			} else if (name.equals("registerOutParameter")) {
				registered.add(Arrays.asList(a));
				out.add(a[0]);
				bound.add(a[0]);
			} else if (name.startsWith("set")) {
				bound.add(a[0]);
				values[(Integer) a[0]] = name.equals("setNull") ? null : name.equals("setORAData") ? ((ORAData) a[1]).toDatum(connection) : a[1];
			} else if (name.startsWith("get")) {
				if (!out.contains(a[0])) {
					throw new SQLException("ORA-17021: not an OUT parameter: " + a[0]);
				}
				Object value = values[(Integer) a[0]];
				// Getters return the stored value as it is, whatever type the method asks for,
				// while the Oracle driver converts it, so getBigDecimal can yield a String here.
				return name.equals("getORAData") ? ((ORADataFactory) a[1]).create((Datum) value, Types.ARRAY) : value;
			}
			return null;
		});
	}

	private Object clientInfoStatement() {
		Object[] value = new Object[1];
		return proxy(PreparedStatement.class, (p, m, a) -> {
			if (m.getName().startsWith("set")) {
				value[0] = m.getName().equals("setString") ? a[1] : null;
			} else if (m.getName().equals("execute")) {
				clientInfo.add((String) value[0]);
				return false;
			}
			return null;
		});
	}

	// a collection of Datums, or of strings as CHARs
	public static ARRAY array(Object... elements) throws Exception {
		Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		Collection collection = (Collection) ((Unsafe) field.get(null)).allocateInstance(Collection.class);
		collection.data = new Datum[elements.length];
		for (int i = 0; i < elements.length; i++) {
			Object e = elements[i];
			collection.data[i] = e instanceof String ? new CHAR((String) e, CHAR.DEFAULT_CHARSET) : (Datum) e;
		}
		return collection;
	}

	public static List<Object> list(Object array) throws SQLException {
		List<Object> list = new ArrayList<>();
		for (Datum d : ((ARRAY) array).getOracleArray()) {
			list.add(d instanceof ARRAY ? list(d) : d == null ? null : d.stringValue());
		}
		return list;
	}

	private static Object proxy(Class<? extends Object> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(OracleServer.class.getClassLoader(), new Class[] { type }, handler);
	}

	// made without its constructor, which asks the database for the type
	private static class Collection extends ARRAY {

		Datum[] data;

		Collection() throws SQLException {
			super(null, (Connection) null, null);
		}

		@Override
		public Datum[] getOracleArray() {
			return data;
		}

	}

}
