/*
 * Returns the log4j logger named after the given class.
 */
package com.nl.geral.log;

import org.apache.log4j.Logger;

public class NlLogger {

	public static Logger getLogger(Class<? extends Object> clazz) {
		return Logger.getLogger(clazz);
	}

}
