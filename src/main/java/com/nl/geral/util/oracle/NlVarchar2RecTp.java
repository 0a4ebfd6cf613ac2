/*
 * Java side of the Oracle collection NL_VARCHAR2_REC_TP, whose elements are kept as CHARs. toDatum
 * builds the database array on an Oracle connection, and the shared factory rebuilds a record from
 * an ARRAY read back, so one class serves both as value and as factory.
 */
package com.nl.geral.util.oracle;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public class NlVarchar2RecTp implements ORAData, ORADataFactory {

	public static final String SQL_NAME = "NL_VARCHAR2_REC_TP";

	private static final NlVarchar2RecTp FACTORY = new NlVarchar2RecTp();

	private CHAR[] array;

	public static ORADataFactory getORADataFactory() {
		return FACTORY;
	}

	public CHAR[] getArray() {
		return array;
	}

	public void setArray(CHAR[] array) {
		this.array = array;
	}

	@Override
	public Datum toDatum(Connection connection) throws SQLException {
		return ((OracleConnection) connection).createARRAY(SQL_NAME, array);
	}

	@Override
	public ORAData create(Datum datum, int sqlType) throws SQLException {
		if (datum == null) {
			return null;
		}
		Datum[] data = ((ARRAY) datum).getOracleArray();
		NlVarchar2RecTp rec = new NlVarchar2RecTp();
		// An element that is not a CHAR makes copyOf throw ArrayStoreException.
		rec.array = Arrays.copyOf(data, data.length, CHAR[].class);
		return rec;
	}

}
