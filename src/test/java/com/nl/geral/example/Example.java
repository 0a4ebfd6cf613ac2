/*
 * Runs CALC_TOTAL end to end: quantity and price are bound as parameters 1 and 2, the procedure
 * defined on OracleServer writes their product into parameter 3, and after execute that value is
 * in total.
 */
package com.nl.geral.example;

import com.nl.geral.annotations.SP;
import com.nl.geral.annotations.SPParam;
import com.nl.geral.annotations.SPParam.PARAM_TYPE;
import com.nl.geral.util.sp.SPExecute;

import java.math.BigDecimal;

import stub.OracleServer;

/** Calls CALC_TOTAL, defined on the Oracle stand-in, with a quantity and a price, and prints the total. */
public class Example {

	@SP(name = "CALC_TOTAL")
	public static class Total {

		@SPParam
		private Integer quantity;

		@SPParam
		private BigDecimal price;

		@SPParam(type = PARAM_TYPE.OUT)
		private BigDecimal total;

		public Integer getQuantity() {
			return quantity;
		}

		public BigDecimal getPrice() {
			return price;
		}

		public void setTotal(BigDecimal total) {
			this.total = total;
		}

	}

	public static void main(String[] args) throws Exception {
		OracleServer server = new OracleServer();
		// define upper-cases the name, so calc_total answers the call for CALC_TOTAL.
		server.define("calc_total", v -> v[3] = new BigDecimal((Integer) v[1]).multiply((BigDecimal) v[2]));
		Total bean = new Total();
		bean.quantity = Integer.valueOf(args.length > 0 ? args[0] : "2");
		// With no arguments, 2 times 10.50 gives 21.00, keeping the price's two decimals.
		bean.price = new BigDecimal(args.length > 1 ? args[1] : "10.50");
		SPExecute.execute(server.connection, bean);
		System.out.println("total: " + bean.total);
	}

}
