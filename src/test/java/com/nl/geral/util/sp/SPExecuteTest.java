/*
 * Runs SPExecute against the in-memory OracleServer. Each test defines the server procedure as a
 * lambda over the positional parameter array, then checks what arrived there and what was written
 * back into the bean. Slot 0 of that array is unused, so parameter n is v[n], following field
 * declaration order, with a function's RETURN value at v[1].
 */
package com.nl.geral.util.sp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nl.geral.annotations.RecTpData;
import com.nl.geral.annotations.RecTpProcData;
import com.nl.geral.annotations.SP;
import com.nl.geral.annotations.SP.SP_TYPE;
import com.nl.geral.annotations.SPName;
import com.nl.geral.annotations.SPParam;
import com.nl.geral.annotations.SPParam.PARAM_TYPE;
import com.nl.geral.util.sp.exception.SpTabMsgException;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import stub.OracleServer;

public class SPExecuteTest {

	@SP(name = "PRC_SCALAR")
	public static class Scalar {

		@SPParam
		private String name;

		@SPParam(type = PARAM_TYPE.IN_OUT)
		private Integer qty;

		@SPParam(type = PARAM_TYPE.IN_OUT)
		@Temporal(TemporalType.TIMESTAMP)
		private Date when;

		@SPParam
		private String note;

		@SPParam(type = PARAM_TYPE.OUT)
		private Boolean active;

		public String getName() {
			return name;
		}

		public Integer getQty() {
			return qty;
		}

		public void setQty(Integer qty) {
			this.qty = qty;
		}

		public Date getWhen() {
			return when;
		}

		public void setWhen(Date when) {
			this.when = when;
		}

		public void setActive(Boolean active) {
			this.active = active;
		}

	}

	@SP(name = "FNC_DEFAULT", type = SP_TYPE.FUNCTION)
	public static class Function {

		@SPParam
		private BigDecimal value;

		@SPParam(type = PARAM_TYPE.RETURN)
		private BigDecimal result;

		@SPName
		private String name;

		public BigDecimal getValue() {
			return value;
		}

		public void setResult(BigDecimal result) {
			this.result = result;
		}

		public String getName() {
			return name;
		}

	}

	/**
	 * For PRC_REC the record order is day, amount, flag, which differs from the declaration order
	 * seen in PRC_TAB.
	 */
	@RecTpData({ @RecTpProcData(procName = "PRC_REC", fields = { "day", "amount", "flag" }) })
	public static class Item {

		private Boolean flag;

		private Date day;

		private BigDecimal amount;

		public Boolean getFlag() {
			return flag;
		}

		public void setFlag(Boolean flag) {
			this.flag = flag;
		}

		public Date getDay() {
			return day;
		}

		public void setDay(Date day) {
			this.day = day;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}

	}

	@SP(name = "PRC_REC")
	public static class Records {

		@SPParam(type = PARAM_TYPE.IN_OUT, recTp = true)
		private Item item;

		@SPParam(type = PARAM_TYPE.IN_OUT, recTp = true)
		private List<String> words;

		public Item getItem() {
			return item;
		}

		public void setItem(Item item) {
			this.item = item;
		}

		public List<String> getWords() {
			return words;
		}

		public void setWords(List<String> words) {
			this.words = words;
		}

	}

	@SP(name = "PRC_TAB")
	public static class Tables {

		/**
		 * linesToIgnore = 1 drops the first returned row, the header, before the remaining rows
		 * become Items.
		 */
		@SPParam(type = PARAM_TYPE.IN_OUT, linesToIgnore = 1)
		private List<Item> items;

		@SPParam(type = PARAM_TYPE.IN_OUT)
		private List<List<String>> rows;

		public List<Item> getItems() {
			return items;
		}

		public void setItems(List<Item> items) {
			this.items = items;
		}

		public List<List<String>> getRows() {
			return rows;
		}

		public void setRows(List<List<String>> rows) {
			this.rows = rows;
		}

	}

	@SP(name = "PRC_MSG")
	public static class Messages {

		/**
		 * raise = true makes a non-empty returned list throw SpTabMsgException, while an empty one
		 * is simply set.
		 */
		@SPParam(type = PARAM_TYPE.OUT, raise = true)
		private List<Item> messages;

		public void setMessages(List<Item> messages) {
			this.messages = messages;
		}

	}

	@SP(name = "PRC_LOB")
	public static class Lob {

		@SPParam(type = PARAM_TYPE.IN_OUT, clob = true)
		private String text;

		@SPParam(type = PARAM_TYPE.IN_OUT, blob = true)
		private byte[] data;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public byte[] getData() {
			return data;
		}

		public void setData(byte[] data) {
			this.data = data;
		}

	}

	private OracleServer server = new OracleServer();

	@Test
	public void scalarParameters() throws Exception {
		server.define("prc_scalar", v -> {
			// The procedure name is expected to be set as client info before the call.
			assertEquals(Arrays.asList("PRC_SCALAR"), server.clientInfo);
			assertNull(v[4]);
			// qty arrives as an Integer and comes back as a BigDecimal: 2 times the length of
			// "abc" is 6, narrowed to Integer.
			v[2] = new BigDecimal((Integer) v[2] * ((String) v[1]).length());
			// when arrives as a Timestamp, and one second later reads back as the plain
			// Date(1000).
			v[3] = new Timestamp(((Timestamp) v[3]).getTime() + 1000);
			// The Boolean OUT parameter reads "S" as true.
			v[5] = "S";
		});
		Scalar bean = new Scalar();
		bean.name = "abc";
		bean.qty = 2;
		bean.when = new Date(0);
		SPExecute.execute(server.connection, bean);
		assertEquals(Integer.valueOf(6), bean.qty);
		assertEquals(new Date(1000), bean.when);
		assertTrue(bean.active);
		// A second client-info entry, null, is expected after the call.
		assertEquals(Arrays.asList("PRC_SCALAR", null), server.clientInfo);
		// An object without @SP, here a String, is rejected with this message.
		assertEquals("Nao é uma procedure", assertThrows(RuntimeException.class, () -> SPExecute.execute(server.connection, "")).getMessage());
	}

	@Test
	public void function() throws Exception {
		server.define("fnc_real", v -> v[1] = ((BigDecimal) v[2]).negate());
		Function bean = new Function();
		bean.value = BigDecimal.ONE;
		bean.name = "FNC_REAL";
		SPExecute.execute(server.connection, bean);
		assertEquals(new BigDecimal(-1), bean.result);
	}

	@Test
	public void records() throws Exception {
		server.define("prc_rec", v -> {
			// Elements follow the PRC_REC order and are formatted by Converter. GregorianCalendar
			// months count from zero, so month 1 appears as 02, and true appears as S.
			assertEquals(Arrays.asList("01/02/2026 10:00:00", "2.5", "S"), OracleServer.list(v[1]));
			// These parse back the same way; "N" is not "S", so flag becomes false.
			v[1] = OracleServer.array("02/02/2026 10:00:00", "5", "N");
			List<Object> words = OracleServer.list(v[2]);
			Collections.reverse(words);
			// A List<String> marked recTp travels as one record of its elements, and reversing
			// them checks the write-back.
			v[2] = OracleServer.array(words.toArray());
		});
		Records bean = new Records();
		bean.item = new Item();
		bean.item.day = new GregorianCalendar(2026, 1, 1, 10, 0).getTime();
		bean.item.amount = new BigDecimal("2.5");
		bean.item.flag = true;
		bean.words = Arrays.asList("a", "b");
		SPExecute.execute(server.connection, bean);
		assertEquals(new GregorianCalendar(2026, 1, 2, 10, 0).getTime(), bean.item.day);
		assertEquals(new BigDecimal(5), bean.item.amount);
		assertEquals(false, bean.item.flag);
		assertEquals(Arrays.asList("b", "a"), bean.words);
	}

	@Test
	public void tables() throws Exception {
		server.define("prc_tab", v -> {
			// Here the fields come in declaration order: flag, day, amount. The null day stays a
			// null element, and true is still written as S even with the numeric map.
			assertEquals(Arrays.asList(Arrays.asList("S", null, "7")), OracleServer.list(v[1]));
			assertEquals(Arrays.asList(Arrays.asList("a", "b")), OracleServer.list(v[2]));
			// linesToIgnore skips the header row, and "1" reads as true because the map passed to
			// execute marks Item as numeric.
			v[1] = OracleServer.array(OracleServer.array("header"), OracleServer.array("1", null, "8"));
			v[2] = OracleServer.array(OracleServer.array("z"));
		});
		Tables bean = new Tables();
		Item item = new Item();
		item.flag = true;
		item.amount = new BigDecimal(7);
		bean.items = Arrays.asList(item);
		bean.rows = Arrays.asList(Arrays.asList("a", "b"));
		SPExecute.execute(server.connection, bean, Collections.singletonMap(Item.class, true));
		assertEquals(1, bean.items.size());
		assertEquals(true, bean.items.get(0).flag);
		assertEquals(new BigDecimal(8), bean.items.get(0).amount);
		assertEquals(Arrays.asList(Arrays.asList("z")), bean.rows);
	}

	@Test
	public void messageTable() throws Exception {
		// The single row holds only "N", so only flag, the first declared field, is expected to be
		// set, to false.
		server.define("prc_msg", v -> v[1] = OracleServer.array(OracleServer.array("N")));
		Messages bean = new Messages();
		SpTabMsgException e = assertThrows(SpTabMsgException.class, () -> SPExecute.execute(server.connection, bean));
		assertEquals(false, ((Item) e.getList().get(0)).flag);
		server.define("prc_msg", v -> v[1] = OracleServer.array());
		SPExecute.execute(server.connection, bean);
		assertEquals(Collections.emptyList(), bean.messages);
	}

	@Test
	public void clobAndBlob() throws Exception {
		server.define("prc_lob", v -> {
			v[1] = v[1] + "!";
			// Copying to length 2 pads with a zero byte, so {1} becomes {1, 0}.
			v[2] = Arrays.copyOf((byte[]) v[2], 2);
		});
		Lob bean = new Lob();
		bean.text = "clob";
		bean.data = new byte[] { 1 };
		SPExecute.execute(server.connection, bean);
		assertEquals("clob!", bean.text);
		assertArrayEquals(new byte[] { 1, 0 }, bean.data);
		// IN_OUT LOBs are expected to be registered with Types.CLOB and Types.BLOB, in field
		// order.
		assertEquals(Arrays.asList(Arrays.asList(1, Types.CLOB), Arrays.asList(2, Types.BLOB)), server.registered);
	}

	@Test
	public void debugTrace() throws Exception {
		StringWriter out = new StringWriter();
		Logger logger = Logger.getLogger(Function.class);
		// The bean class's logger gets a writer appender at DEBUG, so the trace of the call can be
		// captured.
		logger.addAppender(new WriterAppender(new SimpleLayout(), out));
		logger.setLevel(Level.DEBUG);
		function();
		// (?s) lets . cross line breaks; the annotation name, the name actually called and both
		// values must appear in that order.
		assertTrue(out.toString(), out.toString().matches("(?s).*FNC_DEFAULT.*FNC_REAL.*value: 1.*result: -1.*"));
	}

}
