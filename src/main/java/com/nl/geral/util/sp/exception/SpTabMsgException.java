/*
 * Carries a list of rows out as an exception, with the list's toString as its message.
 */
package com.nl.geral.util.sp.exception;

import java.util.List;

public class SpTabMsgException extends Exception {

	private List<? extends Object> list;

	public SpTabMsgException(List<? extends Object> list) {
		super(String.valueOf(list));
		this.list = list;
	}

	public List<? extends Object> getList() {
		return list;
	}

}
