/*
 * Executes an Oracle procedure or function described by an @SP-annotated object, using its fields
 * as parameters. Field values are read through getters, converted into Oracle record or table
 * types or java.sql dates, and collected as ParamAux entries whose order sets placeholder
 * numbering. After binding inputs and registering outputs, it puts the routine name into the
 * session client info, runs the call, and writes converted outputs back through setters.
 * searchFieldNames supplies the per-routine field lists that ArrayReader uses for record mapping.
 */
package com.nl.geral.util.sp;

import com.nl.geral.annotations.RecTpData;
import com.nl.geral.annotations.RecTpProcData;
import com.nl.geral.annotations.SP;
import com.nl.geral.annotations.SP.SP_TYPE;
import com.nl.geral.annotations.SPName;
import com.nl.geral.annotations.SPParam;
import com.nl.geral.annotations.SPParam.PARAM_TYPE;
import com.nl.geral.log.NlLogger;
import com.nl.geral.util.ArrayReader;
import com.nl.geral.util.Converter;
import com.nl.geral.util.NlLogBuilder;
import com.nl.geral.util.Utils;
import com.nl.geral.util.oracle.NlVarchar2RecTp;
import com.nl.geral.util.oracle.NlVarchar2TabTp;
import com.nl.geral.util.sp.exception.SpTabMsgException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.CHAR;
import oracle.sql.ORAData;

import org.apache.log4j.Logger;

public class SPExecute {

	/**
	 * Passes a null numeric-indicator map, which reaches ArrayReader when out records are read.
	 */
	public static void execute(Connection connection, Object obj) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, SQLException, Exception {
		SPExecute.execute(connection, obj, null);
	}

	public static void execute(Connection connection, Object obj, Map<Class, Boolean> mapIndNumerico) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, SQLException, SpTabMsgException, Exception {
		Logger logger = NlLogger.getLogger(obj.getClass());
		// Stays null unless debug logging is on; every append checks for null first.
		NlLogBuilder log = null;
		OracleCallableStatement cstmt = null;
		PreparedStatement stmtCliInfo = null;
		try {
			Class<? extends Object> clazz = obj.getClass();
			SP sp = clazz.getAnnotation(SP.class);
			if (sp == null) {
				throw new RuntimeException("Nao é uma procedure");
			}
			String procName = sp.name();

			if (logger.isDebugEnabled()) {
				log = new NlLogBuilder("EXEC SP", procName);
			}

			// Placeholders follow the order getDeclaredFields returns; only @SPParam fields take
			// one, and other fields are checked only for @SPName.
			Field fields[] = clazz.getDeclaredFields();
			StringBuilder args = new StringBuilder();

			List<ParamAux> params = new ArrayList<>();
			for (Field f : fields) {
				SPParam spParam = f.getAnnotation(SPParam.class);

				if (spParam != null) {
					ParamAux p = new ParamAux();
					p.field = f;
					p.tipo = spParam.type();
					p.clazz = f.getType();
					p.recTp = spParam.recTp();
					p.linesToIgnore = spParam.linesToIgnore();
					p.clob = spParam.clob();
					p.blob = spParam.blob();
					p.raise = spParam.raise();
					if ((p.tipo != PARAM_TYPE.IN) || (p.tipo != PARAM_TYPE.IN_OUT)) {
						// The field's current value is read through its getter, when one is found,
						// before any conversion.
						Method getter = ArrayReader.getGetterMethod(clazz, f);
						if (getter != null) {
							p.valor = getter.invoke(obj);
						}
					}

					// A recTp value becomes one NlVarchar2RecTp: a List goes element by element,
					// any other object through ArrayReader using the field names listed for this
					// routine.
					if (spParam.recTp()) {
						if (p.valor != null) {
							if (List.class.isAssignableFrom(p.clazz)) {
								ArrayReader arr = new ArrayReader();
								p.valor = arr.convertCollectionToNlVarchar2RecTp((List) p.valor);
							} else {
								// procName is the value at this point of the loop, so an @SPName
								// field declared later does not change this lookup.
								ArrayReader arr = new ArrayReader(p.clazz, searchFieldNames(p.clazz, procName));
								p.valor = arr.convertToNlVarchar2RecTp(p.valor);
							}
						}
					} else {
						// @Temporal picks the date flavor and rewrites p.clazz so sqlType reports
						// TIMESTAMP or TIME; an unannotated java.util.Date binds as java.sql.Date
						// and reports DATE.
						if (Date.class.isAssignableFrom(p.clazz)) {
							Temporal temp = f.getAnnotation(Temporal.class);
							Date dta = (Date) p.valor;
							if (temp != null && temp.value() == TemporalType.TIMESTAMP) {
								p.clazz = Timestamp.class;
								if (dta != null) {
									p.valor = new Timestamp(dta.getTime());
								}
							} else if (temp != null && temp.value() == TemporalType.TIME) {
								p.clazz = Time.class;
								if (dta != null) {
									p.valor = new Time(dta.getTime());
								}
							} else {
								if (dta != null) {
									p.valor = new java.sql.Date(dta.getTime());
								}
							}
						}

						// A List whose element type is a plain class is mapped per element by
						// ArrayReader; a raw list or a List<List<...>> leaves generic null and is
						// sent as rows of strings.
						if (List.class.isAssignableFrom(p.clazz)) {
							if (f.getGenericType() instanceof ParameterizedType) {
								ParameterizedType pType = (ParameterizedType) f.getGenericType();
								if (pType.getActualTypeArguments().length > 0 && pType.getActualTypeArguments()[0] instanceof Class) {
									p.generic = (Class) pType.getActualTypeArguments()[0];
									if (List.class.isAssignableFrom(p.generic)) {
										p.generic = null;
									}
								}
							}
							if (p.valor != null) {
								// Each inner list becomes one NlVarchar2RecTp of CHARs and the
								// rows form one NlVarchar2TabTp, e.g. [[a,b],[c]] gives two
								// records of sizes 2 and 1.
								if (p.generic == null) {
									NlVarchar2TabTp tab = new NlVarchar2TabTp();
									List<NlVarchar2RecTp> listRec = new ArrayList<>();
									List<List> list = (List) p.valor;
									for (List listStr : list) {
										CHAR[] chr = new CHAR[listStr.size()];
										for (int i = 0; i < listStr.size(); i++) {
											chr[i] = Converter.toCHAR(listStr.get(i));
										}
										NlVarchar2RecTp rec = new NlVarchar2RecTp();
										rec.setArray(chr);
										listRec.add(rec);
									}
									NlVarchar2RecTp recArray[] = new NlVarchar2RecTp[listRec.size()];
									tab.setArray(listRec.toArray(recArray));
									p.valor = tab;
								} else {
									ArrayReader arr = new ArrayReader(p.generic, searchFieldNames(p.generic, procName));
									p.valor = arr.convertToNlVarchar2TabTp((Collection) p.valor);
								}
							}
						}
					}
					// Every type other than IN, RETURN included, needs a setter to receive the
					// result.
					if (p.tipo != PARAM_TYPE.IN) {
						p.setter = ArrayReader.getSetterMethod(clazz, f);
					}

					// the function return value is bound to the first placeholder
					if (spParam.type() == PARAM_TYPE.RETURN) {
						// RETURN adds no ",?" to the argument list, because its placeholder is the
						// "? =" before call.
						params.add(0, p);
					} else {
						args.append(",?");
						params.add(p);
					}

				} else {
					// A non-null @SPName value replaces the routine name for the call, the client
					// info and later field-name lookups.
					SPName spName = f.getAnnotation(SPName.class);
					if (spName != null) {
						Method getter = ArrayReader.getGetterMethod(clazz, f);
						Object nameValue = getter.invoke(obj);
						if (nameValue != null) {
							procName = Converter.toString(nameValue);
							if (log != null) {
								log.append("SP EXECUTE: ", procName);
							}
						}
					}
				}
			}
			// Drops the leading comma: ",?,?,?" becomes "?,?,?"; with no arguments the builder
			// stays empty.
			args.delete(0, 1);
			String call;
			if (sp.type() == SP_TYPE.PROCEDURE) {
				call = "{call %s(%s)}";
			} else {
				call = "{? = call %s(%s)}";
			}
			call = String.format(call, procName, args.toString());
			cstmt = (OracleCallableStatement) connection.prepareCall(call);

			List<ParamAux> outParams = new ArrayList<>(0);
			// i advances for every parameter, in or out, so it matches each entry's position in
			// params.
			int i = 1;
			if (log != null) {
				log.append("IN");
			}
			for (ParamAux p : params) {
				if (Utils.contains(p.tipo, PARAM_TYPE.IN, PARAM_TYPE.IN_OUT)) {
					if (log != null) {
						log.append(p.field.getName(), ": ", p.valor);
					}
					// Arrays bind as ORAData; a null array still needs the SQL type name, record
					// or table depending on recTp.
					if (p.sqlType() == Types.ARRAY) {
						if (p.valor != null) {
							cstmt.setORAData(i, (ORAData) p.valor);
						} else {
							if (p.recTp) {
								cstmt.setNull(i, Types.ARRAY, "NL_VARCHAR2_REC_TP");
							} else {
								cstmt.setNull(i, Types.ARRAY, "NL_VARCHAR2_TAB_TP");
							}
						}
					} else if (p.valor == null) {
						// Null scalars carry the type from sqlType, e.g. NUMERIC for an Integer
						// field.
						cstmt.setNull(i, p.sqlType());
					} else {
						cstmt.setObject(i, p.valor);
					}
				}

				// IN_OUT parameters are bound above and also registered here; p.index keeps the
				// position for reading after execute.
				if (p.tipo != PARAM_TYPE.IN) {
					if (p.sqlType() == Types.ARRAY) {
						if (p.recTp) {
							cstmt.registerOutParameter(i, p.sqlType(), "NL_VARCHAR2_REC_TP");
						} else {
							cstmt.registerOutParameter(i, p.sqlType(), "NL_VARCHAR2_TAB_TP");
						}
					} else {
						cstmt.registerOutParameter(i, p.sqlType());
					}
					outParams.add(p);
					p.index = i;
				}
				i++;
			}

			// The routine name goes into the session client info before the call and is set back
			// to null in finally.
			stmtCliInfo = connection.prepareStatement("call dbms_application_info.set_client_info( ? )");
			stmtCliInfo.setString(1, procName);
			stmtCliInfo.execute();

			cstmt.execute();

			if (!outParams.isEmpty()) {
				if (log != null) {
					log.append("OUT");
				}
				for (ParamAux p : outParams) {
					Object value = null;
					if (p.sqlType() == Types.ARRAY) {
						// A record result becomes a list of strings for a List field, with null
						// CHARs kept as null, or an object built by ArrayReader with
						// mapIndNumerico.
						if (p.recTp) {
							NlVarchar2RecTp rec = (NlVarchar2RecTp) cstmt.getORAData(p.index, NlVarchar2RecTp.getORADataFactory());

							if (rec != null) {
								if (List.class.isAssignableFrom(p.clazz)) {
									List listRec = new ArrayList<>();
									for (CHAR chr : rec.getArray()) {
										if (chr != null) {
											listRec.add(chr.getString());
										} else {
											listRec.add(null);
										}
									}
									value = listRec;
								} else {

									ArrayReader arr = new ArrayReader(mapIndNumerico, p.clazz, searchFieldNames(p.clazz, procName));
									value = arr.read(rec);
								}
							}

						} else {
							NlVarchar2TabTp tab = (NlVarchar2TabTp) cstmt.getORAData(p.index, NlVarchar2TabTp.getORADataFactory());

							if (tab != null) {
								if (p.generic != null) {
									// The first linesToIgnore rows are skipped: with 1 and a 3-row
									// table, 2 objects are returned.
									List list = new ArrayList<>(0);
									ArrayReader ar = new ArrayReader(mapIndNumerico, p.generic, searchFieldNames(p.generic, procName));
									int countTb = 0;
									for (NlVarchar2RecTp rec : tab.getArray()) {
										if (countTb < p.linesToIgnore) {
											countTb++;
											continue;
										}
										list.add(ar.read(rec));
									}
									value = list;
									// raise throws SpTabMsgException with the rows read when any
									// remain, before this field's setter runs and before later
									// outputs are read.
									if (p.raise && !Utils.isEmpty(list)) {
										throw new SpTabMsgException(list);
									}
								} else {
									// With no element class the table comes back as rows of
									// strings, each CHAR converted or kept as null.
									List<List<String>> list = new ArrayList<>();
									int countTb = 0;
									for (NlVarchar2RecTp rec : tab.getArray()) {
										if (countTb < p.linesToIgnore) {
											countTb++;
											continue;
										}
										ArrayList<String> listRec = new ArrayList<>();
										list.add(listRec);
										for (CHAR chr : rec.getArray()) {
											if (chr != null) {
												listRec.add(chr.getString());
											} else {
												listRec.add(null);
											}
										}
									}
									value = list;
								}
							}
						}
					} else {
						// Scalar outputs are converted to p.clazz, which reflects any @Temporal
						// rewrite made earlier.
						value = Converter.toObject(cstmt, p.index, p.clazz);
					}
					if (log != null) {
						log.append(p.field.getName(), ": ", value);
					}
					// Outputs with no setter are still read and logged but not stored.
					if (p.setter != null) {
						p.setter.invoke(obj, value);
					}
				}
			}

		} finally {
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (stmtCliInfo != null) {
				try {
					// Reached only when the client-info statement was created, which happens after
					// prepareCall succeeded.
					stmtCliInfo.setNull(1, Types.VARCHAR);
					stmtCliInfo.execute();
					stmtCliInfo.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// The debug log is written even when the call throws.
			if (log != null) {
				logger.debug(log);
			}
		}
	}

	private static String[] searchFieldNames(Class<? extends Object> clazz, String spName) {
		String[] fieldNames = null;
		if (clazz.isAnnotationPresent(RecTpData.class)) {
			RecTpProcData[] data = clazz.getAnnotation(RecTpData.class).value();
			if (data != null) {
				for (RecTpProcData procData : data) {
					if (procData.procName().equalsIgnoreCase(spName)) {
						fieldNames = procData.fields();
						break;
					}
				}
			}
		}
		return fieldNames;
	}

}
