package com.rennelor.util.ports;

/**
 * One entry of a comma-separated port list, such as "6666". port is null when the text is not a
 * number.
 */
public class PortEntry {
	Integer port;

	public PortEntry(String text) {
		try {
			port = Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			port = null;
		}
	}
}
