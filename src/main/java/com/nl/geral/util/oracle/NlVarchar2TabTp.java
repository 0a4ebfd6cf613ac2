/*
 * Java side of NL_VARCHAR2_TAB_TP, a collection of NL_VARCHAR2_REC_TP records. Writing turns each
 * record into its own ARRAY and wraps those in the outer one; reading hands each element to the
 * record factory.
 */
package com.nl.geral.util.oracle;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public class NlVarchar2TabTp implements ORAData, ORADataFactory {

	public static final String SQL_NAME = "NL_VARCHAR2_TAB_TP";

	private static final NlVarchar2TabTp FACTORY = new NlVarchar2TabTp();

	private NlVarchar2RecTp[] array;

	public static ORADataFactory getORADataFactory() {
		return FACTORY;
	}

	public NlVarchar2RecTp[] getArray() {
		return array;
	}

	public void setArray(NlVarchar2RecTp[] array) {
		this.array = array;
	}

	@Override
	public Datum toDatum(Connection connection) throws SQLException {
		// array must be set and contain no null record, or this throws NullPointerException.
		Datum[] data = new Datum[array.length];
		for (int i = 0; i < array.length; i++) {
			data[i] = array[i].toDatum(connection);
		}
		return ((OracleConnection) connection).createARRAY(SQL_NAME, data);
	}

	@Override
	public ORAData create(Datum datum, int sqlType) throws SQLException {
		if (datum == null) {
			return null;
		}
		Datum[] data = ((ARRAY) datum).getOracleArray();
		NlVarchar2TabTp tab = new NlVarchar2TabTp();
		tab.array = new NlVarchar2RecTp[data.length];
		for (int i = 0; i < data.length; i++) {
			// A null element comes back as a null record, since the record factory returns null
			// for null data.
			tab.array[i] = (NlVarchar2RecTp) NlVarchar2RecTp.getORADataFactory().create(data[i], sqlType);
		}
		return tab;
	}

}
