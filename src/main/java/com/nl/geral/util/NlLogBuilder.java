/*
 * Builds log text from a "title: name" header, then one line per append call whose parts are
 * formatted by Converter and joined with no separator.
 */
package com.nl.geral.util;

public class NlLogBuilder {

	private StringBuilder text = new StringBuilder();

	public NlLogBuilder(String title, String name) {
		text.append(title).append(": ").append(name);
	}

	public NlLogBuilder append(Object... parts) {
		text.append('\n');
		for (Object part : parts) {
			text.append(Converter.toString(part));
		}
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}

}
